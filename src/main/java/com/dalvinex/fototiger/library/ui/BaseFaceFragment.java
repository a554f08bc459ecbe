/*
 * Shows a subclass-supplied list of people whose loader is restarted on each change of the filter
 * text. Picking a row asks the subclass for a raw contact id, writes it and the row's shown name
 * into the faces row whose id came in the fragment's arguments, requests a contacts sync for the
 * app's account and closes the activity. The empty view tells a list still being updated apart
 * from one with no matches.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.FotobounceAccount;

/**
 * A filtered list of people; picking one tags the arguments' face with them and syncs contacts.
 */
public abstract class BaseFaceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Holds the current filter text, set just before each loader restart so a loader built in
	 * createContactsLoader can use it.
	 */
	protected String mFilterString = "";
	private CursorAdapter mAdapter;
	private TextView mEmptyView;

	protected abstract boolean isContactListBeingUpdated();

	protected abstract CursorAdapter createContactsAdapter();

	/** @return the raw contact id of the picked row, or null when there is none */
	protected abstract Long getContactIdFromCursor(Cursor cursor, long selectedId);

	protected abstract Loader<Cursor> createContactsLoader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.face_fragment, container, false);
		mAdapter = createContactsAdapter();
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		mEmptyView = (TextView) view.findViewById(R.id.empty);
		list.setEmptyView(mEmptyView);
		((EditText) view.findViewById(R.id.filter)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mFilterString = s.toString();
				// restartLoader drops the running load and calls onCreateLoader again, so every
				// keystroke builds a fresh loader for the new text.
				getLoaderManager().restartLoader(0, null, BaseFaceFragment.this);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the one the filter restarts; initLoader reuses an existing loader after a
		// configuration change.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createContactsLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The message is chosen on each load so it reflects whether the contact list is being
		// updated at that moment.
		mEmptyView.setText(isContactListBeingUpdated() ? R.string.updating_contacts : R.string.no_contacts);
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Long contactId = getContactIdFromCursor((Cursor) mAdapter.getItem(position), id);
		// No contact means the click does nothing and the activity stays open.
		if (contactId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		// The name is taken from the clicked row's text view, so it is what the list showed.
		values.put("contact_name", ((TextView) view.findViewById(R.id.text)).getText().toString());
		getActivity().getContentResolver().update(ContentUris.withAppendedId(FotobounceContract.FacesWithoutPeople.getUri(),
				getArguments().getLong(BaseFaceTagging.EXTRA_FACE_ID)), values, null, null);
		// Requested for the app's account on the contacts authority, after the faces row is
		// updated.
		ContentResolver.requestSync(FotobounceAccount.get(), ContactsContract.AUTHORITY, new Bundle());
		getActivity().finish();
	}
}
