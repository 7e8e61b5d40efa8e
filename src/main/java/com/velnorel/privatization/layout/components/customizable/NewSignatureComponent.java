/*
 * Shows a signature field as an image plus a button that opens a signing board. The button starts
 * that board for a result; which request code it uses depends on whether an edit layout id is set.
 * The host activity then passes the result back through addPhotoToContainer or setValue. The
 * stored picture URL is what getValue reports. Tapping the image opens a full-size viewer, and in
 * editable mode a delete action clears the value and hides the image.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.customizable.SignatureBoardActivity;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.widget.multimedia.PhotoView;

@SuppressLint({"ClickableViewAccessibility", "ViewConstructor"})
public class NewSignatureComponent extends NewBaseLayoutComponent {

    // Read when the sign button is clicked, not at construction, so calling setEditLayoutId before
    // the click changes the request code and extras that are sent.
    private Integer _editLayoutId;
    
    private PhotoView signaturePV;
    private TextView signatureTV;
	// Value reported by getValue; it is null until a picture is added and again after the delete
	// button clears it.
	private String _signaturePictureUrl;

    public NewSignatureComponent(Context context, CustomizableLayoutField customizableLayoutField, Cell cell,
                               String entityName, String fieldName, boolean readonlyStatus) {
        super(context, customizableLayoutField, cell, entityName, fieldName, readonlyStatus);
		initChildrenView(context);
    }

    public NewSignatureComponent(Context context, CustomizableLayoutField customizableLayoutField, Cell cell,
                                 String entityName, String fieldName, boolean readonlyStatus, Integer editLayoutId) {
        super(context, customizableLayoutField, cell, entityName, fieldName, readonlyStatus);
		_editLayoutId = editLayoutId;
		initChildrenView(context);
	}

    private void initChildrenView(Context context) {
    	initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_signature_view_ll, R.id.zwise_base_layout_component_horizontal_vertical_signature_view_label_tv);
    	
		signaturePV = (PhotoView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_signature_view_input_pv);
    	signatureTV = (TextView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_signature_view_input_tv);
    	
    	// In read-only mode the button that opens the signing board is hidden, so no new signature
    	// can be started.
    	if(_readonlyStatus){
    		signatureTV.setVisibility(View.GONE);
    	}
    	
    	signatureTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(_context, SignatureBoardActivity.class);
                intent.putExtra("fieldName",_fieldName);
                intent.putExtra("entityName",_entityName);
                // The cast requires _context to be an Activity. With an edit layout id the id goes
                // as a string extra and request code 7001 is used; without one, 8003 is used, so
                // the host can tell the two cases apart in its result handling.
                if(_editLayoutId!=null){
                	 intent.putExtra("editLayoutId", String.valueOf(_editLayoutId));
                	 ((Activity) _context).startActivityForResult(intent, 7001);
                }else{
                	 ((Activity) _context).startActivityForResult(intent, 8003);
                }
               
            }
        });
    }

    // No-ops, because the field has no text input to hint or focus.
    @Override
    public void setHint(String hint) {
    }

    @Override
    public void requestFocus() {
    }

    @Override
    public String getValue() {
        return _signaturePictureUrl;
    }

    @Override
    public void setValue(String value) {
    	// Empty input leaves the current picture and value untouched rather than clearing them;
    	// non-empty values are loaded as URIs.
    	if(!StringUtils.isEmpty(value)){
    		 addPhotoToContainer(value, "fileUri");
    	}
    }
    
    public void setEditLayoutId(Integer value) {
    	 this._editLayoutId = value;
    }
    
    public Integer getEditLayoutId() {
    	 return this._editLayoutId;
    }
    
    @SuppressWarnings("deprecation")
	public void addPhotoToContainer(final String photoUrl,String type) {
        _signaturePictureUrl = photoUrl;
        signaturePV.setVisibility(View.VISIBLE);
        // type must be non-null. "localFilePath" decodes a down-sampled bitmap bounded by 480x800
        // from disk, and "fileUri" loads by URL; any other type still stores the value and shows
        // the view but sets no image.
        if(type.equals("localFilePath")){
        	Bitmap bitmap=BitmapUtil.decodeSampledBitmap(photoUrl, 480, 800);
        	signaturePV.setImageBitmap(bitmap);
        }else if(type.equals("fileUri")){
        	signaturePV.setImageUrl(photoUrl);
        }
       
        signaturePV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reads the field at click time, so the viewer opens the current picture as the
                // only entry of a one-element array, at position 0.
                String[] photoUrls = new String[]{_signaturePictureUrl};
                Intent intent = new Intent(_context,
                        EventBigImgsActivity.class);
                intent.putExtra("position", 0);

                intent.putExtra("photoUrls", photoUrls);
                _context.startActivity(intent);
            }
        });
        // Delete is wired only when editable; it clears the value and hides the view, so a later
        // getValue returns null.
        if (!_readonlyStatus) {
            signaturePV.setOnDeleteClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _signaturePictureUrl = null;
                    signaturePV.setVisibility(View.GONE);
                }
            });
        }
    }
}
