/*
 * Offers one debug checkbox bound to the static flag useCIS. Because the flag is static, its value
 * lasts as long as the process does and is loaded back into the checkbox each time the screen is
 * created.
 */
package com.tallavan.efm.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallavan.efm.R;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;

public class DebugActivity extends NetworkActivity implements CheckBox.OnCheckedChangeListener {

	private CheckBox chkCIS;
	
	public static boolean useCIS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.debug);
		
        chkCIS = (CheckBox)findViewById(R.id.debugCIS);
        // The stored value is applied before the listener is attached, so this initial set does
        // not trigger onCheckedChanged.
        chkCIS.setChecked(useCIS);
        chkCIS.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Only the CIS checkbox updates the flag.
		if (buttonView == chkCIS) {
			useCIS = isChecked;
		}
	}
	
	@Override
	public void onServerResponse(NetworkRequest mRequest, NetworkResponse response) {
	}

	@Override
	public void onRequestCanceled(NetworkRequest req) {
	}
}
