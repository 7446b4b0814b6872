// Stand-in for the camera plug-in app (com.macrovideo.v380): installed, its meiPlugService keeps the cameras the app registers and reports their alarms to the app's AidlService.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.macrovideo.v380.aidl.v380Interface;
import com.velvono.newsmart.AidlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class V380Plugin extends v380Interface.Stub {
    private static final String PKG = "com.macrovideo.v380", APP = "com.velvono.newsmart";
    /** The registered cameras (their "arg" objects) by device id. */
    public final Map<Integer, JSONObject> cameras = new ConcurrentHashMap<>();
    private final Application app;

    private V380Plugin(Application app) {
        this.app = app;
    }

    /** Installs the plug-in as versionName/versionCode; Robolectric gives its binder to whoever binds meiPlugService. */
    public static V380Plugin install(Application app, String versionName, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionName = versionName;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(pi);
        V380Plugin p = new V380Plugin(app);
        Intent i = new Intent().setClassName(PKG, PKG + ".meiPlugService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), p);
        return p;
    }

    @Override
    public void registerCamera(String json) throws RemoteException {
        try {
            JSONArray a = new JSONArray(json);
            cameras.clear();
            for (int i = 0; i < a.length(); i++)
                cameras.put(a.getJSONObject(i).getInt("dev_id"), a.getJSONObject(i));
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }

    /** Camera devId saw something at time (ms): if it is registered here, binds the app's AidlService and calls showAlarm. */
    public boolean alarm(final int devId, final long time) {
        if (!cameras.containsKey(devId))
            return false;
        Intent i = new Intent().setClassName(APP, APP + ".AidlService");
        // Android creates the bound service; Robolectric does so when told.
        IBinder service = Robolectric.buildService(AidlService.class, i).create().get().onBind(i);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), service);
        app.bindService(i, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(APP + ".aidl.smartInterface");
                    data.writeString("{\"B\":{\"att\":\"" + time + "\",\"did\":" + devId + "}}");
                    b.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        return true;
    }
}
