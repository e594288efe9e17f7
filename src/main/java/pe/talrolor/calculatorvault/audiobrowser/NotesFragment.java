/*
 * Shows the current vault's notes in a list and opens the note editor activity, either blank from
 * the shared add-note button or for a tapped note. On view creation it registers itself as the
 * main activity's back handler, hides the two tool layouts, shows the add-note layout, creates a
 * database helper named by the vault directory and starts a background load. The load fills the
 * static notes list and then builds the adapter, after which each resume re-reads the database
 * into the adapter. Back replaces the frame with the home screen.
 */
package pe.talrolor.calculatorvault.audiobrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pe.talrolor.calculatorvault.MediaScanner;
import pe.talrolor.calculatorvault.Note;
import pe.talrolor.calculatorvault.NotesDatabaseHelper;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.MainActivity;
import pe.talrolor.calculatorvault.activity.ViewNotesActivity;
import pe.talrolor.calculatorvault.adapter.NoteListAdapter;

public class NotesFragment extends Fragment implements MainActivity.BackHandler{

    NotesDatabaseHelper noteDatabase;
    /**
     * Static, so it outlives this fragment instance; the load task assigns it, and onResume
     * replaces it with a fresh list from the database.
     */
    public static ArrayList<Note> notes = new ArrayList<>();
    NoteListAdapter adapter;
    /**
     * Static; set in onCreateView and used by the load task as the adapter's context.
     */
    public static Activity activity;
    ListView listView;
    public static String emptyText = "";
    /**
     * Vault directory name read in onCreateView; it names the database helper and is passed to the
     * editor as "Dbnumber" and to the adapter.
     */
    String dbNumber;
    String logTag = "main";
    View.OnClickListener addNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.getAppContext(),
                    ViewNotesActivity.class);
            intent.putExtra("Dbnumber", dbNumber);
            // Unlike the item listener, this sends no thread id or date, only the "new" flag.
            intent.putExtra("new", true);
            startActivity(intent);
        }
    };
    AdapterView.OnItemClickListener noteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            Intent intent = new Intent(MainActivity.getAppContext(),
                    ViewNotesActivity.class);
            // The position indexes the adapter's list, which the delete button edits; after
            // onResume it is no longer the static list.
            intent.putExtra("message", adapter.getItem(position).threadId);
            intent.putExtra("Dbnumber", dbNumber);
            intent.putExtra("date", adapter.getItem(position).date);

            // Request code 45; the refresh itself happens in onResume(), not in a result handler.
            startActivityForResult(intent, 45);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notes, container,
                false);


        ((MainActivity) MainActivity.getAppContext()).setBackHandler(this);
        activity = getActivity();

        MainActivity.toolLayout.setVisibility(View.GONE);
        MainActivity.htoolLayout.setVisibility(View.GONE);
        MainActivity.addNoteLayout.setVisibility(View.VISIBLE);
        MainActivity.addNoteLayout.setOnClickListener(addNoteClickListener);

        listView = (ListView) view.findViewById(R.id.listView1);
        dbNumber = MainActivity.vaultDirName;
        noteDatabase = new NotesDatabaseHelper(MainActivity.getAppContext(), dbNumber);
        // Loads the notes off the UI thread; until the task finishes, adapter is null and onResume() does
        // nothing.
        new LoadNotesTask().execute();
        MediaScanner.scan(MainActivity.getAppContext());
        return view;
    }


    @Override
    public void handleBack() {
        // Clears the registration before leaving, so this fragment no longer receives back
        // presses.
        MainActivity.clearBackHandler();
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, fragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        if (notes != null && adapter != null) {
            notes.clear();
            // The database returns a new list, so notes is reassigned; the adapter is then
            // emptied, refilled from it and told to redraw.
            notes = noteDatabase.getAllNotes();
            Log.d(logTag, "" + notes);
            adapter.clear();
            adapter.addAll(notes);
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }



    private class LoadNotesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and writes the static list, which onPostExecute then reads
            // on the UI thread.
            notes = noteDatabase.getAllNotes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Built only here, once the list is loaded; from then on onResume can refresh it.
            adapter = new NoteListAdapter(activity,
                    R.id.textView_note, notes, dbNumber);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(noteClickListener);
            super.onPostExecute(result);
        }

    }

}
