package app.article;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity2;

import com.priraro.hummingbird.R;
import com.priraro.hummingbird.TEBApplication;
import com.priraro.hummingbird.customui.CustomTextView;
import com.priraro.hummingbird.utils.AppUtils;

import timber.log.Timber;

public class AboutFragment extends Fragment {

    private TextView versionText;
    private TextView copyrightText;
    private ImageView wechatQrImage;

    private void bindViews(View v) {
        versionText = (CustomTextView) v.findViewById(R.id.aboutActivity_tv_version);
        copyrightText = (CustomTextView) v.findViewById(R.id.aboutActivity_tv_copyright);
        wechatQrImage = (ImageView) v.findViewById(R.id.aboutActivity_iv_wechatqrcode);
        // Returning true consumes the long press. The image is saved only when
        // requestStoragePermission reports that the permission is available, and the cast requires
        // the host activity to be a BaseActivity2.
        wechatQrImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = TEBApplication.getInstance();
                String wchat_alert_write_permission_title_text = context.getResources().getString(R.string.save_image_write_permmission_text);
                // Save the QR code image only once write permission is available
                if (((BaseActivity2) hostContext).requestStoragePermission(wchat_alert_write_permission_title_text)) {
                    AppUtils.saveQrCode(wechatQrImage, "wechat_service_economist.png", Environment.DIRECTORY_DOWNLOADS);
                }
                return true;
            }
        });
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText("v" + pinfo.versionName);
            copyrightText.setText(String.format(getResources().getString(R.string.about_copyright), AppUtils.getCurrentYear()));
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e.toString());
        }
    }

    private Context hostContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_about, container, false);
        bindViews(v);
        return v;
    }
}
