/*
 * Shows the user's latest order status, fetched with an ORDER_STATUS request. Fetched data is
 * handed back through retained custom data after a configuration change, so the screen is filled
 * without a new request. Tapping the last row opens contact details limited to customer service.
 * Closing any alert, or cancelling the request, finishes the screen.
 */
package com.tallavan.efm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallavan.efm.R;
import com.tallavan.efm.model.OrderStatus;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRow.Type;
import com.tallavan.efm.widget.ListRowAdapter;

import java.util.ArrayList;

public class OrderStatusActivity extends NetworkActivity implements AdapterView.OnItemClickListener {

	private OrderStatusListAdapter listAdapter;
	private OrderStatus orderStatus;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_status);
		ListView listView = (ListView) findViewById(R.id.listView);

		listAdapter = new OrderStatusListAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// Do we have custom data from configuration changes?
		orderStatus = (OrderStatus) getRetainedCustomData();

		// A null value means no data has arrived yet, either on first launch or after recreation
		// before a response, so a request is made.
		if (orderStatus == null) {

			// Perform any necessary initial requests.

			doInitialRequests();

		} else {

			listAdapter.updateData(orderStatus);

		}
	}

	@Override
	public void doInitialRequests() {
		// Skips the request when one is already pending, for example one sent before a recreation.
		if (!getWorker().hasPendingRequestOfType(RequestType.ORDER_STATUS)) {
			getWorker().performRequest(new NetworkRequest(RequestType.ORDER_STATUS));
		}
	}


	private static class OrderStatusListAdapter extends ListRowAdapter {


		public OrderStatusListAdapter(Activity context) {
			super(context, new ArrayList<ListRow>());
		}

		/**
		 * Always builds six rows; the contact prompt must stay last because onItemClick tests for
		 * the last position.
		 */
		public void updateData(OrderStatus orderStatus) {

			// Replace current items with new ones
			rows.clear();
			rows.add(new ListRow("Last Order Status:", Type.TEXT, orderStatus.getLastOrderStatus()));
			rows.add(new ListRow("Status Date:", Type.TEXT, Tools.formatDateLocal(orderStatus.getStatusDate(), false)));
			rows.add(new ListRow("Model:", Type.TEXT, orderStatus.getModel()));
			rows.add(new ListRow("VIN:", Type.TEXT, orderStatus.getVin()));
			rows.add(new ListRow("Unit #:", Type.TEXT, orderStatus.getUnitNumber()));
			rows.add(new ListRow("If you have questions regarding order status, please click to contact customer service.", Type.TEXT_LONG, null));
			
			notifyDataSetChanged();

		}

	}

	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {

		switch(req.getRequestType()) {
		case ORDER_STATUS:
			if (resp.isSuccessful()) {
				orderStatus = (OrderStatus) resp.getJSONObject();
				listAdapter.updateData(orderStatus);
			} else if (resp.getResponseCode() == 204) {
				getWorker().showAlertDialog(0, "Order Status", "You have no orders at this time.");
			} else {
				getWorker().showAlertDialog(1, "Order Status", NetworkActivityWorker.generateErrorMessage(resp));
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onAlertDialogClosed(int alertId, int which) {
		// Both alerts, ids 0 and 1, end the screen because this closes it whatever the id.
		finish();

	}

	@Override
	public void onRequestCanceled(NetworkRequest req) {
		switch(req.getRequestType()) {
		case ORDER_STATUS:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public OrderStatus onRetainCustomData() {
		// Whatever is returned here comes back from getRetainedCustomData in onCreate; a null
		// makes the new instance request again.
		return orderStatus;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// With the six rows from updateData this is position 5, the contact prompt.
		int lastPosition = parent.getCount()-1;
		if(position==lastPosition) {
			Intent detailIntent = new Intent(this, ContactDetailActivity.class);
			detailIntent.putExtra(ContactDetailActivity.EXTRA_CATEGORY, "Order Status");
			detailIntent.putExtra(ContactDetailActivity.EXTRA_JUST_CSR, true);
			startActivity(detailIntent);
		}
	}

}
