/*
 * Lists notes, showing a shortened threadId as the name and a date, with a delete button on each
 * row. Delete asks for confirmation in a SweetAlertDialog. On confirm, the note is deleted through
 * a NotesDatabaseHelper opened with ownerKey, then removed from the adapter, and the list is
 * redrawn.
 */
package pe.talrolor.calculatorvault.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.rey.material.widget.TextView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Note;
import pe.talrolor.calculatorvault.NotesDatabaseHelper;

public class NoteListAdapter extends ArrayAdapter<Note> {

	Activity activity;
	ArrayList<Note> notes;
	/**
	 * Passed to each NotesDatabaseHelper created for a delete.
	 */
	String ownerKey;

	public NoteListAdapter(Activity activity, int resource, ArrayList<Note> objects,
			String ownerKey) {
		super(activity, resource, objects);
		this.activity = activity;
		this.notes = objects;
		this.ownerKey = ownerKey;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) activity
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.raw_item_notes, parent, false);
		}

		TextView nameView = (TextView) view.findViewById(R.id.textView1);

		Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		// The listener reads the position from the button's tag at confirm time, not from
		// position, so a recycled row deletes the note it shows at that moment.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("Are you sure?")
						.setContentText("Won't be able to recover this note?")
						.setConfirmText("Yes,Delete it!")
						.setCancelText("No,Cancel!").showCancelButton(true)
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {

								NotesDatabaseHelper helper = new NotesDatabaseHelper(
										activity, ownerKey);

								// The database delete goes by threadId, the same value shown as
								// the name.
								helper.deleteNote(notes.get(
										(int) v.getTag()).threadId);

								// remove() drops the note from the adapter's data once the
								// database delete has run.
								remove(notes.get((int) v.getTag()));
								setNotifyOnChange(true);

								notifyDataSetChanged();
								notifyDataSetInvalidated();
								sDialog.dismiss();
							}
						})
						.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.cancel();
							}
						}).show();

			}
		});

		TextView dateView = (TextView) view.findViewById(R.id.textView2);

		String name = notes.get(position).threadId;
		String date = notes.get(position).date;

		// Names over 9 characters keep 10 plus "...", so a 15-character threadId shows as 13
		// characters.
		if (name.length() > 9) {
			name = name.substring(0, 10);
			name += "...";
		}
		nameView.setText(name);
		dateView.setText(date);

		// Updated on every bind so a reused button points at the row's current note.
		btnDelete.setTag(position);

		return view;
	}

}
