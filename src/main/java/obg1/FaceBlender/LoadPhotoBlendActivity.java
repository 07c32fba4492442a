/*
 * Lists saved blends and opens a chosen one in ResultActivity. onCreate shows a blocking alert
 * that finishes the activity when no saved entries exist. Each onResume builds the list adapter
 * when none exists, and each onPause stops the adapter's image loader thread and drops the
 * adapter. Every resume after a pause therefore gets a new adapter and a fresh loader thread.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class LoadPhotoBlendActivity extends Activity {

	private LazyAdapter m_LazyAdapter = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		String[] loadFileNames = PhotoStorage.getSavedDirsList();
		// With no entries, onResume still runs and sets an empty list behind the dialog. The
		// dialog cannot be cancelled, so only OK closes it, which also finishes the activity.
		if (loadFileNames.length == 0) {
			// show alert that saved files not found
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_saved_files))
					.setCancelable(false)
					.setIcon(R.drawable.menu_load)
					.setTitle(getString(R.string.app_name))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {											
									LoadPhotoBlendActivity.this.finish();
								}
							});
			AlertDialog alertNoFiles = builder.create();
			alertNoFiles.show();
		}
	}

	void populateListView() {
		// Re-read on each resume, so entries saved meanwhile appear. The listener indexes this
		// same array that the adapter received.
		final String[] loadFileNames = PhotoStorage.getSavedDirsList();
		
		if (m_LazyAdapter == null)
		{ 
		    // There is the list, hence create the List adapter to show it in the List View
		    m_LazyAdapter = new LazyAdapter(this, loadFileNames);
		    setAlertFilesListView(m_LazyAdapter).setOnItemClickListener(
		            new AdapterView.OnItemClickListener() {
		                // When item in LoadPhotoBlendActivity list is clicked.
		                @Override
		                public void onItemClick(AdapterView<?> parent, View view,
		                        int position, long id) {
		                    if (position >= 0) { // Make sure position is valid.
		                        Intent intent = new Intent(LoadPhotoBlendActivity.this, ResultActivity.class);
		                        Bundle bundle = new Bundle();                                           
		                        String fileName = loadFileNames[position];
		                        // The same code is sent as the action in the bundle and as the
		                        // request code.
		                        bundle.putInt(NewBlendActivity.actionKey,NewBlendActivity.activityCodeShowResult_Old);
		                        bundle.putString("FaceA", PhotoStorage.getFaceAFilePath(fileName));
		                        bundle.putString("FaceB", PhotoStorage.getFaceBFilePath(fileName));
		                        bundle.putString("FaceC", PhotoStorage.getBlendedFilePath(fileName));                                           
		                        intent.putExtras(bundle);
		                        LoadPhotoBlendActivity.this.startActivityForResult(intent,NewBlendActivity.activityCodeShowResult_Old);
		                    }
		                }
		            });			
		}		
		else
		{
			// already lazy loader created - stop thread
			m_LazyAdapter.m_ImageLoader.stopThread(); 
		}
		
		
	
	}

	private ListView setAlertFilesListView(LazyAdapter adapter) {
		ListView list = (ListView) findViewById(R.id.list);
		ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
		list.setDivider(divcolor);
		list.setDividerHeight(1);
		list.setAdapter(adapter);       
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();		
		populateListView();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.m_ImageLoader.stopThread(); 
			// Cleared so the next onResume builds a new adapter, since the interrupted loader
			// thread does not restart.
			m_LazyAdapter = null;
		}
	}
}
