/*
 * Polls the indices feed for as long as the service is bound. The first onBind creates a
 * single-thread executor and posts refreshRunnable on a main-looper handler. Each run reads the
 * language settings, fetches and parses the feed on the executor, then posts the outcome back to
 * the handler. Clients are notified there only when parsing succeeded. Because both the client
 * list and the notification live on the main looper, the list needs no locking, while the shared
 * quote map is a synchronized map written from the executor thread.
 */
package com.valletro.dzh;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.text.StringSplitter;
import app.text.Tokenizer;
import app.util.AppUtils;
import app.util.SessionKeys;
import app.util.SettingsHelper;
import app.util.model.LanguageSettings;
import app.util.model.QuoteInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the application's quote cache fresh while screens are bound to it. A client registers its
 * Messenger with message 1 and unregisters with message 2; after each refresh every client gets
 * message 3.
 */
public class MWinnerService extends Service {

	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_QUOTES_UPDATED = 3;

	private final List<Messenger> clients = new ArrayList<Messenger>();

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_REGISTER_CLIENT:
				// A message without a replyTo is ignored, and registering the same Messenger twice
				// keeps one entry, so each client gets one update per refresh.
				if (message.replyTo != null && !clients.contains(message.replyTo)) {
					clients.add(message.replyTo);
				}
				break;
			case MSG_UNREGISTER_CLIENT:
				// Removing a Messenger that is not in the list, or a null one, leaves the list
				// unchanged.
				clients.remove(message.replyTo);
				break;
			default:
				super.handleMessage(message);
			}
		}
	};

	private final Messenger messenger = new Messenger(handler);

	private ExecutorService executor;

	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			final LanguageSettings settings = SettingsHelper.loadLanguageSettings(MWinnerService.this);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// This runs on the executor thread; the boolean is carried back through
					// handler.post so that the client list is only touched on the main looper.
					final boolean updated = refreshQuotes(settings.getLanguage());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (updated) {
								notifyClients();
							}
						}
					});
				}
			});
			// The next run is scheduled before this fetch finishes: 25000 ms when isFastRefresh()
			// is true, 10000 ms otherwise. On a slow network fetches can queue up on the single
			// executor thread and then run one after another.
			handler.postDelayed(this, settings.isFastRefresh() ? 25000L : 10000L);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Only the first bind starts the loop; later binds find an executor and just return the
		// same binder.
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
			handler.post(refreshRunnable);
		}
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Removing the callbacks ends the rescheduling, and shutdownNow interrupts a fetch in
		// progress. An update already posted still runs, but it finds an empty client list.
		handler.removeCallbacks(refreshRunnable);
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		clients.clear();
		super.onDestroy();
	}

	/**
	 * Reads the quote cache from the quote server into the application's quote map.
	 */
	boolean refreshQuotes(int language) {
		MWinner app = (MWinner) getApplication();
		try {
			String responseBody = AppUtils.fetchUrl(app, SessionKeys.buildIndicesUrl(app, language));
			// The body is split on "#" and its first part is skipped; the second part is split on
			// "|" into one quote record each, so "h#A|B" yields records A and B.
			Tokenizer st = StringSplitter.split(responseBody, "#");
			st.nextToken();
			st = StringSplitter.split(st.nextToken(), "|");
			while (st.hasMoreTokens()) {
				QuoteInfo quote = new QuoteInfo(st.nextToken());
				// Keying by code means a newer quote replaces the older one, while the
				// LinkedHashMap keeps the order in which codes first arrived.
				app.getQuoteMap().put(quote.getCode(), quote);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void notifyClients() {
		// Walking backwards lets remove(i) drop a client whose process is gone without skipping
		// the next entry.
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				clients.get(i).send(Message.obtain(null, MSG_QUOTES_UPDATED));
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
}
