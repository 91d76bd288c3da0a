/*
 * Runs a telegram capture for one meter list as a started service. onStartCommand picks an input
 * stream source (Bluetooth, a mock resource or a mock file). startListening then combines the
 * list's type from MeterRepository with the telegrams read from each stream, and stores or
 * discards each telegram by that type. Work subscribes on a dedicated HandlerThread looper,
 * results arrive on the main thread, and the observer pulls one result at a time. Progress goes
 * out as ListenState values on a BehaviorSubject that bound clients watch through ListenBinder,
 * which can also cancel the run. With no client bound at the end, a notification reports the
 * outcome.
 */
package com.zaldenex.hydrolinkmobile;

import rx.Subscriber;
import rx.Subscription;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.TelegramColumns;
import com.zaldenex.hydrolinkmobile.importer.BluetoothConnector;
import com.zaldenex.hydrolinkmobile.importer.StreamLoader;
import com.zaldenex.hydrolinkmobile.importer.TelegramReader;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.LugBase;
import com.zaldenex.telegram.SecuredTelegram;
import com.zaldenex.telegram.Telegram;

import java.io.InputStream;
import java.util.Date;

public class ListenService extends Service {

    /**
     * Class.toString() gives "class " plus the full class name, and this text also prefixes every
     * extra key below.
     */
    public   static final String      LOG_TAG           = ListenService.class.toString();
    /**
     * Long extra naming the list to fill. When it is absent, onStartCommand reads -1.
     */
    public static final String      EXTRA_LIST_ID     = LOG_TAG + ".list_id";
    /**
     * Int resource id. Any non-zero value reads from that resource instead of Bluetooth.
     */
    public   static final String      EXTRA_MOCK_RESOURCE = LOG_TAG + ".mock_resource";
    /**
     * File path string, checked only when no mock resource is given.
     */
    public   static final String      EXTRA_MOCK_FILE   = LOG_TAG + ".mock_file";

    private final ListenBinder        binder            = new ListenBinder();
    /**
     * True while a client is bound. It decides whether the end of a run posts a notification.
     */
    boolean                           bound             = false;

    /**
     * Created in onCreate, and its looper is quit in onDestroy.
     */
    private HandlerThread             workerThread;
    private rx.Scheduler                     scheduler;
    /**
     * Set by startListening and null until then. cancelListening uses null to stop the service
     * directly.
     */
    private Subscription                       subscription;

    private Intent                    intent;
    /**
     * Read and set under synchronized(this), so only one start command builds a pipeline.
     */
    private boolean                   started           = false;
    private Long                      listId            = -1L;

    /**
     * A BehaviorSubject replays the latest state to each new subscriber, so a client that binds
     * mid-run sees the current state at once. It can terminate only once, by completion or by
     * error.
     */
    private final rx.subjects.BehaviorSubject<ListenState> stateSubject     = rx.subjects.BehaviorSubject.create();
    private rx.Observable<InputStream>        inputSource;

    public ListenService() {
        android.util.Log.d(LOG_TAG, "ListenService constructor");
    }

    /**
     * Starts the service for a list. The list id travels under EXTRA_LIST_ID and onStartCommand
     * reads it back.
     */
    public static void start(Context context, Long listId) {
        Intent intent = new Intent(context, ListenService.class);
        intent.putExtra(EXTRA_LIST_ID, listId);
        context.startService(intent);
    }

    private void onWorkComplete() {
    }

    /**
     * Posts a completed or error notification. Tapping it opens this list's meters ("list_id") with
     * the error, or null on success, in the "exception" extra.
     */
    private void showNotification(Throwable error) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle;
        String contentText;
        if (error == null) {
            contentTitle = getResources().getString(R.string.notification_completed_title);
            contentText = getResources().getString(R.string.notification_completed_text);
        } else {
            contentTitle = getResources().getString(R.string.notification_error_title);
            contentText = getResources().getString(R.string.notification_error_text);
        }

        Intent intent = new Intent(this, MeterListActivity_.class);
        intent.putExtra("exception", error);
        intent.putExtra("list_id", listId);

        // With flags 0 and a fixed request code, an existing matching PendingIntent is returned as
        // it is, keeping the extras it was first made with.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 777, intent, 0);

        NotificationCompat.Builder builder;

        // Android O and later need a channel. It is looked up by id first, so later calls reuse
        // the channel made the first time.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "Hydrolink_channel_";
            CharSequence   name        = "HydroLInkMobile_channel";// The user-visible name of the channel.
            int            importance  = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = notificationManager.getNotificationChannel(id);
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                // Configure the notification channel.
                mChannel.setDescription("Hydrolink_Notification_channel");
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(this, id).setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent);

        } else {
            builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification)
                                                    .setContentTitle(contentTitle)
                                                    .setContentText(contentText)
                                                    .setAutoCancel(true)
                                                    .setDefaults(Notification.DEFAULT_SOUND |
                                                            Notification.DEFAULT_VIBRATE |
                                                            Notification.DEFAULT_LIGHTS)
                                                    .setContentIntent(contentIntent);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Derived from the current time, so successive notifications usually get different ids and
        // stack rather than replace each other.
        int     notificationId  = new Date().hashCode();
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Needs inputSource, listId and scheduler to be set first, as onStartCommand and onCreate do.
     * combineLatest calls the Func2 each time either source emits, once both have emitted, passing
     * the latest list type with the latest telegram. The Func2 returns true for a stored telegram
     * and false for a discarded one.
     */
    private void startListening() {
        Log.d(LOG_TAG, "handleListening");

        rx.Observable storeResults =
                rx.Observable.combineLatest(MeterRepository.observeListType(getContentResolver(), listId),
                        inputSource.doOnNext(new rx.functions.Action1<InputStream>() {
                            @Override
                            public void call(InputStream inputStream) {
                                stateSubject.onNext(ListenState.LISTENING);
                            }
                        })
                                   .flatMap(new rx.functions.Func1<InputStream, rx.Observable<Telegram>>() {
                                       @Override
                                       public rx.Observable<Telegram> call(InputStream inputStream) {
                                           // Turns one input stream into a sequence of parsed
                                           // telegrams, and flatMap merges the sequences of all
                                           // streams.
                                           return TelegramReader.readTelegrams(inputStream);
                                       }
                                   }),
                        new rx.functions.Func2<ListColumns.ListType, Telegram, Boolean>() {
                            @Override
                            public Boolean call(ListColumns.ListType listType, Telegram telegram) {
                                // Announced before classification, so each telegram gives RECEIVED
                                // followed by SAVED or DISCARDED.
                                stateSubject.onNext(ListenState.TELEGRAM_RECEIVED);
                                ContentResolver cr = getContentResolver();

                                // For an ALL list, any BMT or BMP telegram creates or finds its
                                // meter in the list and then stores the telegram on it.
                                if (listType == ListColumns.ListType.ALL) {
                                    final boolean isSignal = SecuredTelegram.isBmtTelegram(telegram) ||
                                                             BmpTelegram.isBmp(telegram);
                                    if (!isSignal) {
                                        timber.log.Timber.w("telegram not BMT nor BMP, skipping");
                                        return false;
                                    }
                                    // signal detected: add its meter to the list
                                    long meterId = MeterRepository.addMeterToList(cr, listId, telegram);
                                    // A negative id means the meter could not be added, and the
                                    // telegram is reported as discarded.
                                    if (meterId < 0) {
                                        timber.log.Timber.e("BUG/OOM: error adding meter, skipping");
                                        return false;
                                    }
                                    // add the telegram to the meter
                                    boolean stored = MeterRepository.storeTelegram(cr,
                                            meterId,
                                            telegram);
                                    if (!stored) {
                                        timber.log.Timber.e("BUG/OOM: error adding/updating telegram, this should not happen");
                                    }
                                    // Returns true even when storeTelegram failed, so the observer
                                    // reports it as saved.
                                    return true;
                                } else if (listType == ListColumns.ListType.DIVIDER) {
                                    // we know that the list is of divider type
                                    timber.log.Timber.d("processing for divider list");
                                    // only BMP telegrams are processed, the others are discarded
                                    if (!BmpTelegram.isBmp(telegram)) {
                                        timber.log.Timber.d("telegram should be BMP but is not");
                                        return false;
                                    }
                                    Integer serialNumber = telegram.getSerial();
                                    timber.log.Timber.d("processing BMP telegram with serial: %d", serialNumber);
                                    // A divider list stores only telegrams of meters already in
                                    // it. A negative id means no meter with this serial.
                                    long meterId = MeterRepository.findMeterInList(cr, listId, serialNumber);
                                    if (meterId < 0) {
                                        timber.log.Timber.d("meter ID for list %d and radio %d not found", listId,
                                                serialNumber);
                                        return false;
                                    }
                                    // replace the stored telegrams of the same type
                                    int deleted;
                                    Uri newUri;
                                    // Deleting the rows of the same status type before inserting
                                    // keeps at most one telegram per type per meter. Example: mask
                                    // 18 is stored as type "18" and logged as 0x12.
                                    deleted = cr.delete(TelegramColumns.getTelegramsUriForMeter(meterId),
                                            "type = ?",
                                            new String[]{String.valueOf(BmpTelegram.getStatusMask(telegram))});
                                    timber.log.Timber.d("removing %d BMP telegram(s) of type %#02x", deleted, BmpTelegram.getStatusMask(telegram));
                                    ContentValues values = new ContentValues();
                                    values.put("type", String.valueOf(BmpTelegram.getStatusMask(telegram)));
                                    // Capture time in epoch milliseconds, not a time taken from
                                    // the telegram.
                                    values.put("date", System.currentTimeMillis());
                                    values.put("telegram_blob", telegram.getBytes());
                                    newUri = cr.insert(TelegramColumns.getTelegramsUriForMeter(meterId), values);
                                    timber.log.Timber.d("telegram added to db with URI: %s", newUri);

                                    return true;
                                } else { // BMT list
                                    timber.log.Timber.d("processing for BMT list");
                                    // non BMT telegrams are discarded, except LUG telegrams on a heat list
                                    // and any telegram on other lists
                                    final boolean accepted = SecuredTelegram.isBmtTelegram(telegram) ||
                                                               listType != ListColumns.ListType.HEAT ||
                                                               LugBase.isLug(telegram);
                                    if (!accepted) {
                                        timber.log.Timber.d("telegram should be BMT but is not");
                                        return false;
                                    }
                                    Integer serialNumber = telegram.getSerial();
                                    timber.log.Timber.e("processing BMT telegram with serial: %d", serialNumber);
                                    long meterId = MeterRepository.findMeterInList(cr, listId, serialNumber);
                                    if (meterId < 0) {
                                        timber.log.Timber.e("meter ID for list %d and radio %d not found", listId,
                                                serialNumber);
                                        return false;
                                    }
                                    // replace all the stored telegrams of the meter
                                    Uri newUri;
                                    // Removes every telegram of the meter, so after the insert
                                    // with type "*" the meter holds only the newest one.
                                    int deleted = cr.delete(TelegramColumns.getTelegramsUriForMeter(meterId),
                                            "meter_id = ?",
                                            new String[]{Long.toString(meterId)});
                                    timber.log.Timber.d("removing %d BMT telegram(s) in meter %s", deleted, telegram.getSerial());
                                    ContentValues values = new ContentValues();

                                    values.put("type", "*");
                                    values.put("date", System.currentTimeMillis());
                                    values.put("telegram_blob", telegram.getBytes());
                                    newUri = cr.insert(TelegramColumns.getTelegramsUriForMeter(meterId), values);
                                    timber.log.Timber.d("telegram added to db with URI: %s", newUri);

                                    return true;
                                }
                            }
                        })
                           .onBackpressureBuffer()
                           .doOnUnsubscribe(new rx.functions.Action0() {
                               // Runs when the chain is unsubscribed, whether by cancelListening
                               // or onDestroy or after it ends. Because of unsubscribeOn, it runs
                               // on an io thread.
                               @Override
                               public void call() {
                                   Log.d(LOG_TAG, "doOnUnsubscribe");
                                   // onCompleted on a subject that already ended through onError
                                   // or onCompleted is ignored.
                                   stateSubject.onCompleted();
                                   stopSelf();
                                   // After an error its own notification stays.
                                   if (!bound && !stateSubject.hasThrowable()) {
                                       showNotification(null);
                                   }
                               }
                           });

        // Pulls one result per request. Telegrams still upstream wait in onBackpressureBuffer
        // until the next request(1).
        Subscriber<Boolean> observer = new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                Log.d(LOG_TAG, "onCompleted");
                stopSelf();
                stateSubject.onCompleted();
                if (!bound) {
                    onWorkComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(LOG_TAG, "onError: " + e);
                // The service stops, and bound clients get the error through the subject. The
                // error notification is posted only when no client is bound.
                stopSelf();
                stateSubject.onError(e);
                if (!bound) {
                    showNotification(e);
                }
            }

            @Override
            public void onNext(Boolean saved) {
                if (saved) {
                    stateSubject.onNext(ListenState.TELEGRAM_SAVED);
                    Log.d(LOG_TAG, "onNext: telegram saved");
                } else {
                    stateSubject.onNext(ListenState.TELEGRAM_DISCARDED);
                    Log.d(LOG_TAG, "onNext: telegram discarded");
                }
                // Without this request no further telegrams are delivered.
                request(1L); // ask for next one
            }

            @Override
            public void onStart() {
                request(1L); // ask for one at a time
                stateSubject.onNext(ListenState.CONNECTING);
            }
        };

        // Subscription starts on the worker looper thread and unsubscription runs on an io thread.
        // Observer callbacks, and so state updates, run on the main thread.
        subscription = storeResults.subscribeOn(scheduler)
                          .unsubscribeOn(rx.schedulers.Schedulers.io())
                          .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                          .subscribe(observer);
    }

    /**
     * Unsubscribing fires doOnUnsubscribe, which stops the service. Before any pipeline exists,
     * the service is stopped directly.
     */
    private void cancelListening() {
        Log.d(LOG_TAG, "cancelListening");
        if (this.subscription != null) {
            this.subscription.unsubscribe();
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "binder onBind");
        // Marking the service bound suppresses the end-of-run notifications while a client
        // watches.
        if (!bound) {
            stopForeground(true);
        }
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "binder onUnbind");
        bound = false;
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(LOG_TAG, "binder onRebind");
        if (!bound) {
            stopForeground(true);
        }
        bound = true;
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        // One worker thread per service instance. The rx scheduler runs its work on this thread's
        // looper.
        workerThread = new HandlerThread("** ListenService rx worker **"); // new handler looper
        workerThread.start();
        scheduler = rx.android.schedulers.AndroidSchedulers.from(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Unsubscribing an active pipeline here fires doOnUnsubscribe as well.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // also release our workerThread
        if (workerThread != null && workerThread.getLooper() != null) {
            // Quitting the looper lets the worker thread end.
            workerThread.getLooper().quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        // so that only the first start finds started false
        synchronized (this) {
            if (started) {
                // Later start commands are ignored, even with another list id, until the service
                // is destroyed and created again.
                return START_NOT_STICKY;
            }
            started = true;
        }

        // A null intent builds no source, so nothing is listened to, yet started stays true.
        if (intent != null) {
            // this is not really used
            this.intent = intent;
            intent.getAction();

            // Precedence: a mock resource beats a mock file, and a mock file beats Bluetooth. Mock
            // sources buffer their streams under backpressure.
            if (intent.getIntExtra(EXTRA_MOCK_RESOURCE, 0) != 0) {
                // mock read from a resource
                inputSource = rx.Observable.create(new StreamLoader(this,
                        intent.getIntExtra(EXTRA_MOCK_RESOURCE, 0))).onBackpressureBuffer();
            } else if (intent.getStringExtra(EXTRA_MOCK_FILE) != null) {
                // mock read from a file
                inputSource =
                        rx.Observable.create(new StreamLoader(this,
                                intent.getStringExtra(EXTRA_MOCK_FILE))).onBackpressureBuffer();
            } else {
                // normal stuff
                inputSource = rx.Observable.create(new BluetoothConnector());
            }
            // Missing extra gives -1, which no list lookup is shown to handle specially.
            listId = intent.getLongExtra(EXTRA_LIST_ID, -1);

            startListening();
        }

        // If the process is killed, the system does not restart the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    /**
     * States pushed to stateSubject: CONNECTING when the observer starts, LISTENING for each
     * stream, then RECEIVED and SAVED or DISCARDED for each telegram.
     */
    public enum ListenState {
        CONNECTING,
        LISTENING,
        TELEGRAM_RECEIVED,
        TELEGRAM_DISCARDED,
        TELEGRAM_SAVED,
        COMPLETING;
    }

    /**
     * Returned from onBind and onRebind. As an inner class it reaches the running service's
     * subject and cancel path.
     */
    public class ListenBinder extends Binder {
        public rx.Observable<ListenState> getStateObservable() {
            // asObservable hides the subject, so clients can observe states but cannot push any.
            return stateSubject.asObservable();
        }

        public void stopListening() {
            Log.d(LOG_TAG, "binder stopService");
            cancelListening();
        }
    }
}
