/*
 * Shows a dialog for redeeming a coupon, with an optional headline and a barcode image loaded from
 * a local file. The caller supplies a listener through setUseCouponListener. Pressing "mark as
 * used" calls that listener with BUTTON_POSITIVE and then closes the dialog, while cancel just
 * closes it.
 */
package com.pelromex.receipts.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.Cache;

import java.io.File;

public class UseCouponDialog extends Dialog {

    private String mBarcodeImageFilename;
    private String mHeadline;
    private OnClickListener mUseCouponListener;

    public UseCouponDialog(Context context, String barcodeImageFilename, String headline) {
        super(context);
        mBarcodeImageFilename = barcodeImageFilename;
        mHeadline = headline;
        // The no-title feature is requested here, in the constructor, because window features must
        // be set before onCreate calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_coupon_dialog);
		TextView tvHeadline = (TextView)findViewById(R.id.headline);
		if(null != tvHeadline){
			// The headline is hidden only when it is null; an empty string leaves the view visible
			// but with no text set.
			tvHeadline.setVisibility((null == mHeadline) ? View.GONE : View.VISIBLE);
			if(!TextUtils.isEmpty(mHeadline)){
				tvHeadline.setText(mHeadline);
			}
		}
		
		try{
			// The bitmap is loaded only when a path was given and the file exists; any exception
			// during loading is logged and the dialog still opens without the image.
			if(!TextUtils.isEmpty(mBarcodeImageFilename)){
				File barcodeImageFile = new File(mBarcodeImageFilename);
				if(barcodeImageFile.exists()){
					Bitmap image = Cache.loadBitmap(mBarcodeImageFilename);
					if(image != null){
						ImageView iv = (ImageView)findViewById(R.id.barcode_image);
						iv.setImageBitmap(image);
					}
				}
			}		
		}catch(Exception ex){
			Log.e("PROX_RECEIPTS", "Exception trying to load barcode image " +
					ex.toString());
		}
		
		// change color of buttons
		Button markAsUsedButton = (Button)findViewById(R.id.mark_as_used);
		try {
			// Multiplies the button background by an opaque red tint; if the background cannot be
			// tinted, the default look is kept.
			markAsUsedButton.getBackground().setColorFilter(0xFFF05858, PorterDuff.Mode.MULTIPLY);
		}catch(Exception ex){
			// wasn't able to change button color, leave as is
		}
		addClickHandlers();
	}

	private void addClickHandlers() {
		findViewById(R.id.mark_as_used).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The listener is optional; without one, the button only dismisses the dialog.
				if(null != mUseCouponListener){
					mUseCouponListener.onClick(UseCouponDialog.this, 
							DialogInterface.BUTTON_POSITIVE);
				}
				UseCouponDialog.this.dismiss();
			}
		});
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				UseCouponDialog.this.dismiss();
			}
			
		});		
	}

	/**
	 * Must be called before the button is pressed for the press to be reported.
	 */
	public void setUseCouponListener(
			DialogInterface.OnClickListener useCouponListener) {
		mUseCouponListener = useCouponListener;
	}
}
