package app.util.model;

/**
 * A kind of account the login may be made for: its group, its type and its name.
 */
public class AccountType {

    private String groupId = "";
    private String typeId = "";
    private String name = "";

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }

    public String getTypeId() { return typeId; }
    public void setTypeId(String typeId) { this.typeId = typeId; }

    public String getName() { return name; }

    protected void setName(String name) { this.name = name; }
}
