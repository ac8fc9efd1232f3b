/*
 * Collects the installed apps that can show a map point or route, lets the user pick one and
 * starts it. create asks the package manager for generic geo viewers, then adds a dedicated
 * navigator entry and route-capable entries for another navigator, each tagged with a type.
 * navigate uses the package remembered in the settings, or the only entry when just one exists;
 * otherwise it shows a chooser dialog backed by this adapter. Both paths end in launch, which
 * builds an intent to suit the entry's type.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.MenuItem;
import rhen.taxiandroid.ngui.fort.R;

/**
 * Chooser of map and navigation apps. launch dispatches on type: TYPE_GEO is a generic geo
 * handler, TYPE_NAVITEL is Navitel, TYPE_YANDEX is Yandex navigator.
 */
public class NavigatorAppAdapter extends BaseAdapter {
    /**
     * Set through setApps after construction. getCount, getView and findByPackage read it
     * directly, so it must be non-null before the adapter is attached to a list.
     */
    private List<MenuItem> apps;
    private Activity activity;

    public NavigatorAppAdapter(Activity activity) {
        this.activity=activity;
    }

    public void setApps(List<MenuItem> list) {
        this.apps=list;
    }

    public List<MenuItem> getApps() {
        return apps;
    }

    /**
     * Matches on the package name. Returns the first match, or null when none
     * matches. apps must already be set.
     */
    public MenuItem findByPackage(String aPackage) {
        MenuItem result=null;
        for(MenuItem app:apps) {
            if(app.packageName.equals(aPackage)) {
                result=app;
                break;
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return getAppAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers identify entries by position through getAppAt.
        return 0;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        // A null convertView gets a freshly inflated geoappitem row; a recycled row is reused and
        // only its icon and label are overwritten.
        if(convertView==null) {
            convertView=activity.getLayoutInflater().inflate(R.layout.geoappitem,null);
        }
        MenuItem app=(MenuItem)getAppAt(position);
        ImageView imageView=(ImageView)convertView.findViewById(R.id.img);
        imageView.setImageDrawable(app.icon);
        TextView textView=(TextView)convertView.findViewById(R.id.textView);
        textView.setText(app.label);
        return convertView;
    }

    public MenuItem getAppAt(int position) {
        return apps.get(position);
    }

    public static NavigatorAppAdapter create(Activity activity,Session session) {
        Intent geoIntent=new Intent(Intent.ACTION_VIEW);
        // Without a session the query uses an empty name and the point 0,0. This intent is used
        // only to find apps that accept geo URIs.
        String name=(session==null)?"":session.getClientState().getCurrentPoint().getAddress();
        double lat=(session==null)?0:session.getClientState().getCurrentPoint().getLatitude();
        double lon=(session==null)?0:session.getClientState().getCurrentPoint().getLongitude();
        String uri="geo:"+lat+","+lon;
        // For lat 55.75, lon 37.61 and name Home, the data is geo:55.75,37.61?q= followed by the
        // encoded text 55.75,37.61(Home).
        geoIntent.setData(Uri.parse(uri+"?q="+Uri.encode(lat+","+lon+"("+name+")")));
        PackageManager packageManager=activity.getPackageManager();
        List<ResolveInfo> list=packageManager.queryIntentActivities(geoIntent,PackageManager.MATCH_DEFAULT_ONLY);
        List<MenuItem> apps=new ArrayList<>();
        if(list!=null&&list.size()>0) {
            for(ResolveInfo info:list) {
                // The packages that get their own typed entries below are left out of the generic
                // list, together with one more package, so they never appear as plain geo entries.
                if(!"com.navitel".equals(info.activityInfo.packageName)&&!"com.navitelnavigator".equals(info.activityInfo.packageName)
                        &&!"ru.yandex.yandexnavi".equals(info.activityInfo.packageName)&&!"com.ubercab".equals(info.activityInfo.packageName)) {
                    MenuItem app=new MenuItem(info.activityInfo.packageName,info.loadLabel(packageManager).toString(),info.loadIcon(packageManager),
                            MenuItem.TYPE_GEO);
                    apps.add(app);
                }
            }
        }
        // The first navigator package is tried before the second, and at most one navigator entry
        // is added; a null result here only means the package is not installed.
        PackageInfo navitelInfo=findPackageInfo("com.navitel",activity);
        if(navitelInfo!=null) {
            MenuItem app=new MenuItem(navitelInfo.packageName,navitelInfo.applicationInfo.loadLabel(packageManager).toString(),navitelInfo.applicationInfo
                    .loadIcon(packageManager),
                    MenuItem.TYPE_NAVITEL);

            apps.add(app);
        } else {
            navitelInfo=findPackageInfo("com.navitelnavigator",activity);
            if(navitelInfo!=null) {
                MenuItem app=new MenuItem(navitelInfo.packageName,navitelInfo.applicationInfo.loadLabel(packageManager).toString(),navitelInfo
                        .applicationInfo.loadIcon(packageManager),
                        MenuItem.TYPE_NAVITEL);

                apps.add(app);
            }
        }
        // The second navigator is found by querying its route-building action restricted to its
        // package, and each matching activity adds an entry.
        geoIntent=new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        geoIntent.setPackage("ru.yandex.yandexnavi");
        list=packageManager.queryIntentActivities(geoIntent,PackageManager.MATCH_DEFAULT_ONLY);
        if(list!=null&&list.size()>0) {
            for(ResolveInfo info:list) {
                MenuItem app=new MenuItem(info.activityInfo.packageName,info.loadLabel(packageManager).toString(),info.loadIcon(packageManager),
                        MenuItem.TYPE_YANDEX);
                apps.add(app);
            }
        }
        NavigatorAppAdapter adapter=new NavigatorAppAdapter(activity);
        adapter.setApps(apps);
        return adapter;
    }

    /**
     * GET_ACTIVITIES asks for the package's activities as well; a missing package gives null
     * instead of an exception.
     */
    public static PackageInfo findPackageInfo(String packageName,Context context) {
        PackageManager manager=context.getPackageManager();
        PackageInfo packageInfo=null;
        try {
            packageInfo=manager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
        } catch(PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    public static void navigate(final Activity activity,final NavigatorAppAdapter adapter,final AppSettings settings,final String name,final double lat,
            final double lon,final boolean finishActivity,final boolean buildRoute) {
        // An empty list ends with a toast and no dialog.
        if(adapter!=null&&adapter.getApps()!=null&&adapter.getApps().size()==0) {
            Toast.makeText(activity,"Не установлено ни одной программы карт или навигации",Toast.LENGTH_SHORT).show();
        } else {
            MenuItem found=null;
            // use the remembered app, or the only one available; the last match wins
            if(!"".equals(settings.getMapAppPackage())||adapter.getApps().size()==1) {
                for(MenuItem app:adapter.getApps()) {
                    if(app.packageName.equals(settings.getMapAppPackage())||adapter.getApps().size()==1) {
                        found=app;
                    }
                }
                if(found==null) {
                    // A remembered package that is no longer in the list is cleared, so the
                    // chooser opens now and the stale value is not tried again.
                    settings.setMapAppPackage(null);
                }
            }
            if(found==null) {
                final Dialog dialog=new Dialog(activity);
                dialog.setContentView(R.layout.dialogchooser);
                dialog.setTitle("Выберите программу");
                ListView listView=(ListView)dialog.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
                        MenuItem app=adapter.getAppAt(position);
                        // The dialog's checkbox decides whether the pick is remembered. Unchecked
                        // clears any remembered package, so the chooser appears next time unless
                        // only one app is present.
                        CheckBox cb=(CheckBox)dialog.findViewById(R.id.checkBox);
                        if(cb.isChecked()) {
                            settings.setMapAppPackage(app.packageName);
                        } else {
                            settings.setMapAppPackage(null);
                        }
                        // The dialog closes before the launch, which gets the same name, point and
                        // flags that navigate received.
                        dialog.dismiss();
                        NavigatorAppAdapter.launch(activity,app,name,lat,lon,finishActivity,buildRoute);
                    }
                });
                dialog.show();
            } else {
                NavigatorAppAdapter.launch(activity,found,name,lat,lon,finishActivity,buildRoute);
            }
        }
    }

    /**
     * A zero latitude or longitude means no point, so the app is simply opened. When finishActivity is
     * true, the calling activity finishes after any branch.
     */
    public static void launch(Activity activity,MenuItem app,String name,double lat,double lon,boolean finishActivity,boolean buildRoute) {
        if(app.type==MenuItem.TYPE_GEO) {
            Intent geoIntent=null;
            if(lat!=0&&lon!=0) {
                String uri;
                // Route mode changes the URI only for packages whose name passes this check. For
                // them it becomes a navigation URI that carries the point and no name.
                if(buildRoute&&app.packageName.contains("google")) {
                    uri="google.navigation:q="+(lat)+","+(lon);
                } else {
                    uri="geo:"+(lat)+","+(lon);
                    uri=uri+"?q="+Uri.encode((lat)+","+(lon)+"("+name+")");
                }
                geoIntent=new Intent(Intent.ACTION_VIEW);
                // Setting the package makes the chosen app handle the intent, instead of letting
                // the system pick a handler.
                geoIntent.setPackage(app.packageName);
                geoIntent.setData(Uri.parse(uri));
            } else {
                PackageManager manager=activity.getPackageManager();
                // With no point the app is simply started through its launch intent. A package
                // without a launcher activity yields null, and then nothing starts.
                geoIntent=manager.getLaunchIntentForPackage(app.packageName);
            }
            if(geoIntent!=null) activity.startActivity(geoIntent);
        } else
        if(app.type==MenuItem.TYPE_NAVITEL) {
            if(lat!=0&&lon!=0) {
                try {
                    // The navigator receives a navigation URI with the point. Any failure to start
                    // it, such as no matching activity, is caught and ignored.
                    Uri gmmIntentUri=Uri.parse("google.navigation:ll="+lat+","+lon);
                    Intent mapIntent=new Intent(Intent.ACTION_VIEW,gmmIntentUri);

                    mapIntent.setPackage(app.packageName);
                    activity.startActivity(mapIntent);
                } catch(Exception ex) {
                }
            } else {
                try {
                    Intent intent=new Intent();
                    // With no point, the main component of the first navigator package is started
                    // directly. If that fails, the second package's component is tried, and if
                    // neither starts a toast is shown.
                    intent.setComponent(new ComponentName("com.navitel","com.navitel.Navitel"));
                    activity.startActivity(intent);
                } catch(Exception ex) {
                    try {
                        Intent intent=new Intent();
                        intent.setComponent(new ComponentName("com.navitelnavigator","com.navitelnavigator.Navitel"));
                        activity.startActivity(intent);
                    } catch(Exception ex2) {
                        Toast.makeText(activity,"Навител не установлен...",Toast.LENGTH_LONG).show();

                    }
                }
            }
        } else
        if(app.type==MenuItem.TYPE_YANDEX) {
            Intent geoIntent=null;
            if(lat!=0&&lon!=0) {
                // Route mode passes the point as destination extras; otherwise the point is shown
                // on the map at zoom 13.
                if(buildRoute) {
                    geoIntent=new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    geoIntent.setPackage(app.packageName);
                    geoIntent.putExtra("lat_to",lat);
                    geoIntent.putExtra("lon_to",lon);
                } else {
                    geoIntent=new Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
                    geoIntent.setPackage(app.packageName);
                    geoIntent.putExtra("lat",lat);
                    geoIntent.putExtra("lon",lon);
                    geoIntent.putExtra("zoom",13);
                }
            } else {
                PackageManager manager=activity.getPackageManager();
                geoIntent=manager.getLaunchIntentForPackage(app.packageName);
            }
            if(geoIntent!=null) activity.startActivity(geoIntent);
        }
        if(finishActivity)
            activity.finish();
    }
}
