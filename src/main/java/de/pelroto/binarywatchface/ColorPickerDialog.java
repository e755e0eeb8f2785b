/*
 * Shows a titleless dialog with a color wheel linked to saturation, value and opacity bars, plus
 * optional Cancel and OK buttons. Callers set the button listeners and the starting color before
 * the dialog is created, because onCreate reads them only once. A button whose listener is still
 * null at that point is hidden. Once the dialog is created, getColor reads the wheel's current
 * color.
 */
package de.pelroto.binarywatchface;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class ColorPickerDialog extends Dialog {
    private ColorPicker picker;
    private SaturationBar saturationBar;
    private ValueBar valueBar;
    private OpacityBar opacityBar;
    private Button btnCancel;
    private Button btnOk;
    private View.OnClickListener oclCancel, oclOk;
    private int oldColor = 0;
    Context context;

    public ColorPickerDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_dialog_layout);

        picker = (ColorPicker) findViewById(R.id.picker);
        saturationBar = (SaturationBar) findViewById(R.id.saturationbar);
        valueBar = (ValueBar) findViewById(R.id.valuebar);
        opacityBar = (OpacityBar) findViewById(R.id.opacitybar);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOk = (Button) findViewById(R.id.btn_ok);

        // Links the three bars to the wheel so that they all act on one shared color.
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);
        picker.addOpacityBar(opacityBar);

        if (oclCancel == null) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setOnClickListener(oclCancel);
        }
        if (oclOk == null) {
            btnOk.setVisibility(View.GONE);
        } else {
            btnOk.setOnClickListener(oclOk);
        }
        // An ARGB int with alpha 128 or more has its top bit set, so it is negative. The default
        // 0, and any color with a lower alpha, leave the wheel's old center color unset.
        if (oldColor < 0) {
			picker.setOldCenterColor(oldColor);
		}
        super.onCreate(savedInstanceState);
    }

    public void setNegativeButton(View.OnClickListener oclNegative){
        oclCancel = oclNegative;
    }
    public void setPositiveButton(View.OnClickListener oclPositive){
        oclOk = oclPositive;
    }
	/**
	 * picker is assigned only in onCreate, so the dialog must have been created first, for example
	 * by show().
	 */
	public int getColor() {
		return picker.getColor();
	}
	public void setColor(int color) {
		oldColor = color;
	}
}
