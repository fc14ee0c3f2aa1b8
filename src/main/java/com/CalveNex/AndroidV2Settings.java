/*
 * Fills five text fields from the static StreamData values. The save handler checks the address
 * and port, writes all five values back into StreamData and keeps one history entry for each
 * address and port. It then rewrites the whole history file and finishes the screen.
 */
package com.CalveNex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.CalveNex.History.HistoryRec;
import com.CalveNex.History.WriteXML;
import com.CalveNex.MESourceLayer.StreamData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Edits the server settings. Save puts the server first in the history file and in StreamData;
 * AndroidV2 shows its name and plays again when this screen finishes.
 */
public class AndroidV2Settings extends Activity {
	private EditText mAddress;
	private EditText mPort;
	private EditText mUser;
	private EditText mPassword;
	private EditText mShowName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mAddress = (EditText) findViewById(R.id.address);
		mPort = (EditText) findViewById(R.id.port);
		mUser = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mShowName = (EditText) findViewById(R.id.showname);
		mAddress.setText(StreamData.ADDRESS);
		mPort.setText(String.valueOf(StreamData.PORT));
		mUser.setText(StreamData.USERID);
		mPassword.setText(StreamData.PASSWORD);
		mShowName.setText(StreamData.SHOWNAME);

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The address is trimmed and must not be empty. User, password and show name are
				// kept exactly as typed, spaces included.
				String address = mAddress.getText().toString().trim();
				int port;
				try {
					port = Integer.parseInt(mPort.getText().toString().trim());
				} catch (NumberFormatException e) {
					// -1 marks an unparsable port, so the single check below rejects both cases;
					// for example "x1" gives -1 and a toast. Port 0 and values above 65535 pass
					// this check.
					port = -1;
				}
				if (address.length() == 0 || port < 0) {
					Toast.makeText(AndroidV2Settings.this, R.string.badsettings, Toast.LENGTH_SHORT).show();
					return;
				}
				StreamData.ADDRESS = address;
				StreamData.PORT = port;
				StreamData.USERID = mUser.getText().toString();
				StreamData.PASSWORD = mPassword.getText().toString();
				StreamData.SHOWNAME = mShowName.getText().toString();

				// Drops every earlier entry with the same address and port, using the iterator so
				// the list can change while it is walked. A changed login or name therefore
				// replaces the old entry instead of adding a second one.
				for (Iterator<HistoryRec> it = StreamData.myHistoryRecList.iterator(); it.hasNext();) {
					HistoryRec r = it.next();
					if (r.getAddress().equals(address) && r.getPort() == port)
						it.remove();
				}
				StreamData.myHistoryRecList.add(0, new HistoryRec(address, port,
						StreamData.USERID, StreamData.PASSWORD, StreamData.SHOWNAME));
				try {
					// Overwrites the file with the full list. On an IOException the trace is
					// printed and the screen still finishes.
					FileOutputStream out = new FileOutputStream(StreamData.RecordXmlname);
					WriteXML.WriteinXML(StreamData.myHistoryRecList, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}
}
