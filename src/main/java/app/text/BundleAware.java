package app.text;

import java.util.ResourceBundle;

/**
 * Takes the resource bundle that localises its texts.
 */
public interface BundleAware {

    void setResourceBundle(ResourceBundle bundle);
}
