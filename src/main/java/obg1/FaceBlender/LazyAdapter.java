package obg1.FaceBlender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the saved blends list: the blend's name and its blended image, loaded by ImageLoader.
 */
public class LazyAdapter extends BaseAdapter {
	private Activity m_Activity;
	private String[] m_Names;
	public ImageLoader m_ImageLoader;

	public LazyAdapter(Activity activity, String[] names) {
		m_Activity = activity;
		m_Names = names;
		m_ImageLoader = new ImageLoader(activity);
	}

	public int getCount() {
		return m_Names.length;
	}

	public Object getItem(int position) {
		return m_Names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = m_Activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		}
		((TextView) row.findViewById(R.id.text)).setText(m_Names[position]);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// ImageLoader compares the tag before it shows a loaded image.
		image.setTag(m_Names[position]);
		m_ImageLoader.displayImage(m_Names[position], m_Activity, image);
		return row;
	}
}
