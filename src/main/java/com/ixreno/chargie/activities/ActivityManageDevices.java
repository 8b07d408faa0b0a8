/*
 * Lists the devices in AppState.deviceWhitelist and lets the user delete or rename each one.
 * onCreate builds DeviceListAdapter, whose constructor empties the outer devices list, and
 * reloadAdapter then copies every whitelist entry into devices, which sets the row count. getView
 * reads each row's data from deviceWhitelist at the same position, so devices and deviceWhitelist
 * must stay index-aligned. The delete and rename listeners edit deviceWhitelist, persist it with
 * bleController.saveWhitelist under the key "whitelist", and call notifyDataSetChanged to redraw.
 */
package com.ixreno.chargie.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the current whitelisted devices. Allows to rename or delete them.
 *
 */
public class ActivityManageDevices extends AppCompatActivity {
	private DeviceListAdapter adapter;
	private ListView deviceList;
	private Context context;
	private BleController bleController;
	private AppState appState;
	/**
	 * Backs the adapter's count and getItem. It holds the same map objects as deviceWhitelist,
	 * copied in by reloadAdapter; rows are read through the keys "name", "address" and "workMode".
	 */
	private ArrayList<HashMap<String, String>> devices = new ArrayList<>();


	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class DeviceViewHolder {
		TextView nameView;
		TextView addressView;
		ImageView chargeIcon;
		ImageView lightBulbIcon;
		ImageView proximityIcon;
		ImageView deleteIcon;
	}


	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * Clears the outer devices list, so a new adapter drops any earlier rows until
		 * reloadAdapter fills them again.
		 */
		public DeviceListAdapter(Context context) {
			devices.clear();
			inflater = LayoutInflater.from(context);
		}

		public void addDevice(HashMap<String, String>device) {
			devices.add(device);
		}

		public void clearDevices() {
			devices.clear();
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			Object deviceFound = null;
			try {
				deviceFound = devices.get(position);
			} catch (NullPointerException e) {

			}
			return deviceFound;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, so a row's id changes when an earlier row is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			DeviceViewHolder viewHolder;
			// A null view means a fresh row is inflated and its holder attached. Otherwise the
			// holder stored in the recycled row's tag is reused.
			if (view == null) {
				view = inflater.inflate(R.layout.listitem_manage_device, null);
				viewHolder = new DeviceViewHolder();
				viewHolder.addressView = view.findViewById(R.id.device_address);
				viewHolder.nameView = view.findViewById(R.id.device_name);
				viewHolder.chargeIcon = view.findViewById(R.id.ivChargeIcon);
				viewHolder.lightBulbIcon = view.findViewById(R.id.ivLightBulb);
				viewHolder.proximityIcon = view.findViewById(R.id.ivProximity);
				viewHolder.deleteIcon = view.findViewById(R.id.ivDelete);
				view.setTag(viewHolder);
			} else { 
				viewHolder = (DeviceViewHolder) view.getTag();
			}
			
			// Row data comes from deviceWhitelist, while the count comes from devices, so both
			// must hold the same number of entries.
			if (appState.deviceWhitelist != null) {
				HashMap<String, String> deviceFound = new HashMap<>();
				deviceFound = appState.deviceWhitelist.get(position);
				if (deviceFound == null) {
					// do nothing
				} else {
					viewHolder.addressView.setText(deviceFound.get("address"));
					viewHolder.nameView.setText(deviceFound.get("name"));
					int workMode;
					// workMode picks the icon set. 0 colours the battery and greys the rest, 1
					// shows a red bulb, 2 a yellow bulb, and 3 a yellow bulb with a green
					// proximity icon. A missing key or a value outside 0 to 3 sets no icons, so a
					// recycled row keeps the icons it last showed.
					if ((deviceFound.get("workMode") != null)) {
						workMode = Integer.parseInt(deviceFound.get("workMode"));
						switch (workMode) {
							case 0:
								viewHolder.chargeIcon.setImageResource(R.drawable.ic_battery_color);
								viewHolder.lightBulbIcon.setImageResource(R.drawable.lightbulb_grey);
								viewHolder.proximityIcon.setImageResource(R.drawable.proximity_grey);
								break;
							case 1:
								viewHolder.chargeIcon.setImageResource(R.drawable.ic_battery_grey);
								viewHolder.lightBulbIcon.setImageResource(R.drawable.lightbulb_red);
								viewHolder.proximityIcon.setImageResource(R.drawable.proximity_grey);
								break;
							case 2:
								viewHolder.chargeIcon.setImageResource(R.drawable.ic_battery_grey);
								viewHolder.lightBulbIcon.setImageResource(R.drawable.lightbulb_yellow);
								viewHolder.proximityIcon.setImageResource(R.drawable.proximity_grey);
								break;
							case 3:
								viewHolder.chargeIcon.setImageResource(R.drawable.ic_battery_grey);
								viewHolder.lightBulbIcon.setImageResource(R.drawable.lightbulb_yellow);
								viewHolder.proximityIcon.setImageResource(R.drawable.proximity_green);
								break;
						}
					}
				}
				// Read back from the view just filled, this address is kept for the rename dialog,
				// which compares it with AppState.connectedAddress.
				final String address = viewHolder.addressView.getText().toString();

				// delete button
				viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appState.deviceWhitelist != null && devices != null) {
							try {
								devices.remove(position);
							} catch (Throwable t) {
							}
							try {
								appState.deviceWhitelist.remove(position);
							} catch (Throwable t) {
							}
							bleController.saveWhitelist(appState.deviceWhitelist, "whitelist");
						}
						notifyDataSetChanged();
					}
				});

				// rename button
				viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alert = new AlertDialog.Builder(ActivityManageDevices.this);
						View input = View.inflate(ActivityManageDevices.this, R.layout.checkbox, null);
						final EditText editText = input.findViewById(R.id.renameEditText);
						final CheckBox checkbox = input.findViewById(R.id.checkbox);
						checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							}
						});
						checkbox.setText(getString(R.string.strPermanentRename));
						alert.setTitle(getString(R.string.strRenameChargie));
						alert.setMessage(getString(R.string.strEnterNewNameBelow));
						alert.setView(input);
						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int whichButton) {
								// Builds a new record from the typed name and the old entry's
								// address, workMode, txpower and chargelimit. An empty field gives
								// an empty name. The old entry is removed and the new one
								// appended, so after saving the renamed device is drawn as the
								// last row.
								String newChargieName = editText.getText().toString();
								final HashMap<String,String> deviceRecord = new HashMap<>();
								deviceRecord.put("name", newChargieName);
								deviceRecord.put("address", appState.deviceWhitelist.get(position).get("address"));
								deviceRecord.put("workMode", appState.deviceWhitelist.get(position).get("workMode"));
								deviceRecord.put("txpower", appState.deviceWhitelist.get(position).get("txpower"));
								deviceRecord.put("chargelimit", appState.deviceWhitelist.get(position).get("chargelimit"));

								try {
									appState.deviceWhitelist.remove(position);
								} catch (Throwable t) {

								}
								appState.deviceWhitelist.add(deviceRecord);
								bleController.saveWhitelist(appState.deviceWhitelist, "whitelist");

								// rename device now if already connected
								// and permanent device rename preference or checkbox is checked
								if ((PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PERMANENT_RENAME", false) || checkbox.isChecked()) &&
										appState.connected && appState.connectedAddress.equals(address)) {
									bleController.sendStringCommand("RENAME_DEVICE", "value", newChargieName);
								}
								bleController.sendStringCommand("RESTART_SERVICE", "value", newChargieName);
								notifyDataSetChanged();
							}
						});

						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// cancelled
									}
								});
						alert.show();
					}
				});
				
			}
			return view;
		}
		
	}
	

	/**
	 * Rebuilds devices from deviceWhitelist in the same order; a null whitelist leaves the list
	 * empty.
	 */
	private void reloadAdapter() {
		// clear adapter array list first
		adapter.clearDevices();
		// now add devices currently on our whitelist
		if (appState.deviceWhitelist != null) {
			for (int i=0; i < appState.deviceWhitelist.size(); i++) {
				adapter.addDevice(appState.deviceWhitelist.get(i));
			}
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    appState = AppState.getInstance();
		bleController = BleController.getInstance();

	    setContentView(R.layout.manage_devices);

		bleController.setServiceActive(false);


		// enable ActionBar app icon to behave as action to go back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		deviceList = findViewById(R.id.manageDeviceList);
	    adapter = new DeviceListAdapter(this);
	    deviceList.setAdapter(adapter);

	    reloadAdapter();
    }  
	

	// close activity when ActionBar app icon is tapped
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final int itemId = item.getItemId();
	    // Only the Up arrow finishes the screen, yet true is returned for every item.
	    if (itemId == android.R.id.home) {
	        this.finish();
	    } 
	    return true;
	}

}
