/*
 * Shows per-SIM data usage in app widgets. Static helpers fill a RemoteViews with usage text, a
 * limit suffix, a SIM icon and name, and a histogram bitmap cut to a fraction of its width.
 * onReceive forwards update, delete, tab-click and data-plan broadcasts to the service class held
 * in mServiceClass. That service's handleStartCommand runs initUI or destroyUI and then updateUI
 * for each widget id; here those hooks do nothing, return null, or only clear a flag. The static
 * isWidgetAlive flag links the service's deletion path to onDisabled, which stops UpdateService
 * only while the flag is false.
 */
package com.galdador.android.datatraffic;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.NetworkTemplate;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class DtmWidget extends AppWidgetProvider {
    
    public static final String TAG = "DTM/DtmWidget";
    
    protected static final String EXTRA_WIDGET_ID = "id";
    protected static final String EXTRA_SIMCARD = "sim";

    /**
     * Sent by the SIM tab PendingIntent built in enableSimTab; onReceive passes it on to the
     * service along with its widget id and SIM extras.
     */
    protected static final String ACTION_TAB_CLICK = 
            "com.galdador.android.action.DTM_TAB_CLICKED";
    protected static final String ACTION_DATA_PLAN_UPDATE = 
            "com.galdador.android.action.DTM_WIDGET_UPDATED";

    public static final String KEY_WIDGET_SIM_SLOT = "WIDGET_SIMSLOT";

    /**
     * Only the short class names; checkWidgetStatus puts the package name and a dot in front to
     * build each provider's ComponentName.
     */
    protected static String STR_MONTHLY_CLASS_NAME = "MonthlyWidget";
    protected static String STR_ADDITIONAL_CLASS_NAME = "AdditionalReminderWidget";

    protected static final int TEXT_COLOR_DARK_GRAY = R.color.dark_gray;
    protected static final int TEXT_COLOR_ORANGE = R.color.orange;

    /**
     * Static, so the provider and the service share it within one process. It starts true,
     * destroyUI sets it false once no widget of either provider is left, and onReceive sets it
     * true again for any forwarded action other than a deletion.
     */
    protected static boolean isWidgetAlive = true;

    protected static final String NETWORK_STATS_SERVICE = "netstats";

    /**
     * Ordinals are used as extras and in request codes; NONE has ordinal 4, which is the
     * multiplier in the SIM tab request codes.
     */
    protected enum SimCard {SIM1, SIM2, SIM3, SIM4, NONE}

    protected static Context mContext;
    
    public Context getContext(){
    	return mContext;
    }
    
    /**
     * Expects percentage between 0 and 1, and an imageResource of zero or below hides the
     * histogram instead. Columns from width*percentage (truncated) to the right edge are made
     * transparent: a 200 px wide image at 0.35 keeps columns 0 to 69 and clears 70 to 199. A
     * percentage of 1 or more clears nothing.
     */
    static void updateHistogram(RemoteViews updateViews, Context context, float percentage,
            int imageResource) {
        if (imageResource <= 0) {
            // Hide histogram
            setHistogramVisibility(updateViews, View.GONE);
        } else {
            // Show update histogram
            setHistogramVisibility(updateViews, View.VISIBLE);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // setPixel throws on an immutable bitmap, so the decoded copy has to be mutable.
            opts.inMutable = true;
            Bitmap orig = BitmapFactory.decodeResource(context.getResources(), imageResource, opts);

            // Clear the part of the bitmap beyond the given percentage of its width
            for (int i = 0; i < orig.getHeight(); i++) {
                for (int j = (int) ((orig.getWidth()) * percentage); j < orig.getWidth(); j++) {
                    orig.setPixel(j, i, Color.argb(0, 0, 0, 0));
                }
            }
            updateHistogramImage(updateViews, orig);
        }
    }

    /**
     * The total is shown after the usage text with a separator, so "2 GB" becomes " / 2 GB".
     */
    static void updateWarningOrLimit(RemoteViews updateViews, String total) {
        updateViews.setCharSequence(R.id.total, "setText",
                " / " + total);
    }

    static void updateModeTitle(RemoteViews updateViews, String title) {
        updateViews.setCharSequence(R.id.mode, "setText", title);
    }

    static void updateUsage(RemoteViews updateViews, String usage) {
        updateViews.setCharSequence(R.id.usage, "setText", usage);
    }

    /**
     * Ordinals 0 to 3 get the numbered SIM icons; any other value, including NONE's 4, gets the
     * generic icon.
     */
    static void updateSimCardName(RemoteViews updateViews, int simcardid, String name) {
        updateViews.setImageViewResource(R.id.sim_icon,
                simcardid == SimCard.SIM1.ordinal() ? R.drawable.icon_sim1
                        : simcardid == SimCard.SIM2.ordinal() ? R.drawable.icon_sim2
                                : simcardid == SimCard.SIM3.ordinal() ? R.drawable.icon_sim3
                                        : simcardid == SimCard.SIM4.ordinal() ? R.drawable.icon_sim4
                                                : R.drawable.icon_sim);

        updateViews.setCharSequence(R.id.sim_name, "setText", name);

    }

    static void setHistogramVisibility(RemoteViews updateViews, int visibility) {
        updateViews.setViewVisibility(R.id.histogram, visibility);
    }

    static void updateHistogramImage(RemoteViews updateViews, Bitmap drawableImage) {
        updateViews.setImageViewBitmap(R.id.histogram, drawableImage);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden total takes no layout space.
     */
    public static void displayWarningOrLimitText(RemoteViews updateViews, boolean displayText) {
        if (displayText) {
            updateViews.setViewVisibility(R.id.total, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.total, View.GONE);
        }
    }

    /**
     * The class onReceive starts. It is an instance field, so a provider instance can point it at
     * another service class.
     */
    protected Class<?> mServiceClass = DtmWidgetService.class;

    public static class WidgetInfo {
        public int mId = 0;
        public DtmWidget.SimCard mSelected = DtmWidget.SimCard.SIM1;
        public RemoteViews mView = null;

        @Override
        public String toString() {
            return "WidgetInfo (ID:" + mId + " Selected:" + mSelected + " View:" + mView + ")";
        }

    }

    /**
     * mAppWidgetManager starts null but is dereferenced in handleStartCommand and
     * checkWidgetStatus, so it must be assigned before a start command arrives.
     */
    public static class DtmWidgetService extends Service {
        /** The app widget manager. */
        protected AppWidgetManager mAppWidgetManager = null;
        protected ComponentName mComponentName;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // With START_NOT_STICKY the service is not recreated after being killed unless another
            // start is pending.
            if (intent != null) {
                handleStartCommand(intent);
            }
            return Service.START_NOT_STICKY;
        }

        /**
         * Order: an update initialises each id given in the extras, a deletion tears down the
         * single id given. Then every id in the extras is refreshed, and then every id of the
         * sending provider, so an id can be updated twice.
         */
        private void handleStartCommand(Intent intent) {
            int [] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            //Handle intent
            if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                for (int i = 0 ; appWidgetIds != null && i < appWidgetIds.length ; i++) {
                    initUI(appWidgetIds[i]);
                }
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                // A deletion carries one id; when it is missing, INVALID_APPWIDGET_ID is passed
                // on.
                int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                destroyUI(id);
            }

            for (int i = 0 ; appWidgetIds != null && i < appWidgetIds.length ; i++) {
                updateUI(appWidgetIds[i]);
            }

            // After onReceive's setClass this is the service's short name, such as
            // ".DtmWidget$DtmWidgetService". Splitting on "$" keeps ".DtmWidget", and the package
            // name in front gives the outer provider's full class name.
            String widgetShortClassName = intent.getComponent().getShortClassName();

            String[] strArr = widgetShortClassName.split("\\$");
            int[] ids = mAppWidgetManager.getAppWidgetIds(new ComponentName(intent.getComponent()
                    .getPackageName(), intent.getComponent().getPackageName() + strArr[0]));
            if (ids != null) {
                for (int appWidgetId : ids) {
                    updateUI(appWidgetId);
                }
            }

        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        public Intent getComponentIntent() {
            return new Intent(this, DtmWidget.class);
        }

        public ComponentName getComponentName() {
            return new ComponentName(this, DtmWidget.class);
        }

        void initUI(int appWidgetId) {
        }

        void destroyUI(int appWidgetId) {
            boolean isNoWidget = checkWidgetStatus();
            if (isNoWidget) {
                // Mark that no widget is left
                Log.i(TAG, "No DTM widget on desktop.");
                isWidgetAlive = false;
            }
        }

        RemoteViews updateUI(int appWidgetId) {
            return null;
        }

        /**
         * True only when neither the additional nor the monthly provider has any widget placed.
         */
        private boolean checkWidgetStatus() {
            int[] addtionalIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(
                    getComponentName().getPackageName(),
                    getComponentName().getPackageName() + "." + STR_ADDITIONAL_CLASS_NAME));
            int[] monthlyIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(
                    getComponentName().getPackageName(),
                    getComponentName().getPackageName() + "." + STR_MONTHLY_CLASS_NAME));
            if (addtionalIds.length == 0 && monthlyIds.length == 0) {
                return true;
            } else {
                return false;
            }

        }

        void enableWidgetClick(RemoteViews updateViews, int appWidgetId, NetworkTemplate template) {
            final Intent intent = DtmUtils.buildViewDataUsageIntent(template);
            // Request code appWidgetId*3 + 4, for example 19 for widget 5. FLAG_UPDATE_CURRENT
            // replaces the extras of a matching PendingIntent with those of the new intent, so the
            // latest template applies.
            updateViews.setOnClickPendingIntent(R.id.widget_frame,
                    PendingIntent.getActivity(this, appWidgetId * 3 + SimCard.NONE.ordinal(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }

        void enableSimTab(RemoteViews updateViews, int appWidgetId, SimCard simcard) {
            // Targets DtmWidget itself, so the tap comes back through onReceive and is forwarded
            // to the service carrying this widget's id and SIM.
            Intent simTabClickIntent = getComponentIntent();

            simTabClickIntent.setAction(DtmWidget.ACTION_TAB_CLICK);

            simTabClickIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId);
            simTabClickIntent.putExtra(EXTRA_SIMCARD, simcard.ordinal());

            // PendingIntent matching ignores extras, so this request code is what keeps each
            // widget's SIM tabs apart, e.g. widget 5 and SIM2 give 5*4+1 = 21. With flags 0, an
            // existing match keeps its first extras.
            PendingIntent simTabClickPendingIntent = PendingIntent.getBroadcast(this, appWidgetId
                    * SimCard.NONE.ordinal() + simcard.ordinal(), simTabClickIntent, 0);

            updateViews.setOnClickPendingIntent(R.id.sim_info, simTabClickPendingIntent);

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "DTM widget onReceive:" + intent);

        // Other actions, such as enable, disable and options changes, go to the base class, which
        // dispatches them to onEnabled, onDisabled and the other callbacks.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                || intent.getAction().equals(ACTION_TAB_CLICK)
                || intent.getAction().equals(ACTION_DATA_PLAN_UPDATE)) {

            // A copy of the intent keeps its action and extras for the service, and leaves the
            // broadcast as it is for its other receivers. It goes to whatever class mServiceClass
            // holds.
            intent = new Intent(intent).setClass(context, mServiceClass);
            context.startService(intent);
            // Any widget traffic but a deletion marks the widget as alive again, so a later
            // onDisabled leaves the update service running.
            if (!intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                isWidgetAlive = true;
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Start the update service when the first widget is created.
        Intent UpdateServiceIntent = new Intent();
        UpdateServiceIntent.setClass(context, UpdateService.class);
        context.startService(UpdateServiceIntent);
    }

    @Override
    public void onDisabled(Context context) {
        // Stop the update service only when no widget is marked alive.
        if (!isWidgetAlive) {
            // A new explicit intent naming the same class as onEnabled is enough to identify the
            // running service to stop.
            Intent UpdateServiceIntent = new Intent();
            UpdateServiceIntent.setClass(context, UpdateService.class);
            context.stopService(UpdateServiceIntent);
        }
    }

}
