/*
 * Asks whether to lock one app, named by the "packName" extra, and shows that app's label and icon
 * from PackageManager. Confirming adds the package to MyService's in-memory list, records it as
 * locked in AppLockManager and broadcasts a list refresh. Declining, or a package that cannot be
 * found, simply closes the screen.
 */
package pe.talrolor.calculatorvault.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.AppLockManager;
import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

public class AddAppDialogActivity extends Activity implements View.OnClickListener{

    String packageName,appLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0,0);
        setContentView(R.layout.activity_add_app_dialog);
        Intent intent=getIntent();
        if(intent.getExtras()==null){
            finish();
        }

        // The package to protect, as passed by the starting intent.
        packageName=intent.getStringExtra("packName");

        ApplicationInfo ai;
        try {
            ai= getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
            Log.d("main", "Exceptin : "+e);

        }

        if (ai != null) {
            // Builds an android.resource URI from the target app's package and icon resource id so
            // Glide can load that app's icon, with the launcher icon as the placeholder.
            String uri = "android.resource://"+packageName+"/" + ai.icon;

            appLabel= ""+ this.getPackageManager().getApplicationLabel(ai);

            findViewById(R.id.btn_pos).setOnClickListener(this);
            findViewById(R.id.btn_neg).setOnClickListener(this);

            TextView promptText = (TextView) findViewById(R.id.textView1);
            TextView appNameText = (TextView) findViewById(R.id.appname);

            appNameText.setText(appLabel);

            ImageView imageView = (ImageView) findViewById(R.id.appimg);
            Glide.with(getApplicationContext()).load(uri).centerCrop().placeholder(R.mipmap.ic_launcher)
                    .into(imageView);
            promptText.setText("Do you want to protect this app?");
        }else{
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_pos:
                // Creates the shared MyService list if it is still null, so the package is tracked
                // in memory right away.
                if (MyService.lockedPackages != null) {
                    MyService.lockedPackages.add(packageName);
                } else {
                    MyService.lockedPackages = new ArrayList<>();
                    MyService.lockedPackages.add(packageName);
                }
                AppLockManager appLockManager = new AppLockManager(this);
                // The app is stored with status 1 on add and again through setLockStatus, and the
                // refresh broadcast follows.
                appLockManager.addApp(packageName, 1);
                appLockManager.setLockStatus(packageName, 1);
                sendBroadcast(new Intent(AppUtils.ACTION_REFRESH_LIST));

                finish();

                break;
            case R.id.btn_neg:
                finish();
                break;
        }
    }
}
