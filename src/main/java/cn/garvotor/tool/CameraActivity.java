/*
 * Full-screen QR scanning screen: onCreate binds the scanner delegate and back button, then starts
 * the camera at once before Android M, or after the camera permission is found or granted. A
 * successful scan appends "&uuid=" and the scanned text to the "url" extra, opens Sp2pWebActivity
 * with that string and finishes this screen. A denied permission shows a dialog whose positive
 * button opens this app's system settings page. The camera is started again in onStart while
 * permission is held, stopped in onStop, and the scanner view is released in onDestroy.
 */
package cn.garvotor.tool;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.garvotor.android.R;
import cn.garvotor.app.Sp2pWebActivity;

import java.util.ArrayList;
import java.util.List;

public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";
    QRCodeView qrCodeView;
    String url ;
    /**
     * The permissions requested and checked; with only CAMERA here, checkPermission and the result
     * handler each deal with a single entry.
     */
    String []permissions =new String[]{Manifest.permission.CAMERA};
    AlertDialog alertDialog;
    /**
     * Request code that onRequestPermissionsResult matches, so results for other requests are
     * ignored.
     */
    private final int permissionCode=100;

    private void checkPermission() {
        List<String> needPermissions = new ArrayList<>();
        for (int i = 0;i<permissions.length;i++){
            int isGranted = ContextCompat.checkSelfPermission(this, permissions[i]);
            if (isGranted != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permissions[i]);
            }
        }
        // needPermissions only decides whether to ask; the request itself passes the whole
        // permissions array, including any already granted.
        if (needPermissions.size()>0){
            ActivityCompat.requestPermissions(this, permissions, permissionCode);
        }else {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCode == requestCode) {
            // Scanning starts only if every returned result is granted; one denial is enough to
            // show the settings dialog. An empty grantResults array leaves this true, so scanning
            // starts.
            boolean isGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                System.out.println("permissions -> " + permissions[i] + ", grant -> " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }
            System.out.println("haspermission -> " + isGranted);
            if (isGranted) {
                startScan();
            } else {
                permissionDialog();
            }
        }
    }

    private void permissionDialog(){
        // The dialog is built on first need and reused, so repeated denials show the same
        // instance.
        if (alertDialog==null){
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示信息")
                    .setMessage("当前应用缺少必要权限，该功能暂时无法使用。" +
                            "如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before leaving for settings so it is not
                            // left open when the user returns.
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        alertDialog.show();
    }

    private void cancelPermissionDialog(){
        // Only reached from the dialog's buttons, so alertDialog has already been created here.
        alertDialog.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        qrCodeView = findViewById(R.id.zbarview);
        bindEvent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            startScan();
        }
        // Without extras url stays null, and the string built on a scan then begins with
        // "null&uuid=".
        if(getIntent() != null && getIntent().getExtras() != null) {
            url = (String) getIntent().getExtras().get("url");
            Log.d(TAG, "add device url -> " + url);

        }
    }

    private void bindEvent() {
        System.out.println("qrCodeView0 -> " + qrCodeView);
        qrCodeView.setDelegate(new QRCodeView.Delegate() {
            @Override
            public void onScanQRCodeSuccess(String result) {
                Toast.makeText(CameraActivity.this, result, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext(), Sp2pWebActivity.class);
                // The scanned text is appended as is, with no encoding, after a fixed "&uuid="
                // separator, so url is expected to already hold a query string.
                intent.putExtra("url",url + "&uuid=" + result);
                Log.d(TAG, "onScanQRCodeSuccess: "+url + "&uuid=" + result);
                startActivity(intent);
                CameraActivity.this.finish();
            }

            @Override
            public void onCameraAmbientBrightnessChanged(boolean isDark) {
                // 这里是通过修改提示文案来展示环境是否过暗的状态
                String tipText = qrCodeView.getScanBoxView().getTipText();
                String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
                if (isDark) {
                    // The check keeps the warning from being appended again on each dark report.
                    if (!tipText.contains(ambientBrightnessTip)) {
                        qrCodeView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
                    }
                } else {
                    if (tipText.contains(ambientBrightnessTip)) {
                        // Cuts the tip at the first occurrence of the warning, so anything after
                        // it is dropped as well.
                        tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                        qrCodeView.getScanBoxView().setTipText(tipText);
                    }
                }
            }

            @Override
            public void onScanQRCodeOpenCameraError() {
                // Camera open failures only show a toast; the screen stays open with no retry.
                Toast.makeText(CameraActivity.this, "错误", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void startScan() {
        // The camera is opened before spotting starts, since recognition reads frames from the
        // open camera.
        qrCodeView.startCamera();
        qrCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera stopped in onStop opens again when the scanner shows again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onStop() {
        // The camera is stopped before super.onStop so it is released while the view is still
        // attached.
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        super.onDestroy();
    }
}
