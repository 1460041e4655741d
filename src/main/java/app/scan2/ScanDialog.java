/*
 * Full-screen translucent dialog that shows one message with cancel and confirm buttons; the
 * caller supplies the click handlers. onCreate looks up and wires the views, so titleView,
 * cancelView and confirmView stay null until the dialog is first shown.
 */
package app.scan2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.eldazo.recipe.R;

public class ScanDialog extends Dialog {

    public String message;
    public TextView titleView;
    public TextView cancelView;
    public TextView confirmView;

    public View.OnClickListener cancelListener;
    public View.OnClickListener confirmListener;

    public ScanDialog(Context context, String message,
                      View.OnClickListener cancelListener,
                      View.OnClickListener confirmListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.message = message;
        this.cancelListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        // The window attributes are replaced with a fresh LayoutParams that dims the content
        // behind by 0.62 on the 0 to 1 scale.
        layoutParams.flags= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount=0.62f;

        getWindow().setAttributes(layoutParams);

        this.setContentView(R.layout.custom_alert_dialog);

        this.titleView = this.findViewById(R.id.tvTitle);
        this.cancelView = this.findViewById(R.id.btnCancel);
        this.confirmView = this.findViewById(R.id.btnConfirm);

        this.titleView.setText(this.message);

        // Listeners are attached in two cases only: both are given, or only cancel is given. A
        // confirm listener without a cancel listener is never attached, and a button with no
        // listener does nothing when tapped.
        if (this.cancelListener != null && this.confirmListener != null) {
            this.cancelView.setOnClickListener(this.cancelListener);
            this.confirmView.setOnClickListener(this.confirmListener);
        } else if (this.cancelListener != null && this.confirmListener == null) {
            this.cancelView.setOnClickListener(cancelListener);
        }
    }


}
