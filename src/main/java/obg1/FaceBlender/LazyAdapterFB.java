package obg1.FaceBlender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;

/**
 * Rows of the Facebook friends list: the friend's name and profile picture, loaded by
 * ImageLoaderFB. Build it on the UI thread, so the loader posts its view updates there.
 */
public class LazyAdapterFB extends BaseAdapter {
	private Activity m_Activity;
	private FaceBookFriend[] m_Friends;
	public ImageLoaderFB m_ImageLoader;

	public LazyAdapterFB(Activity activity, FaceBookFriend[] friends, Facebook facebook) {
		m_Activity = activity;
		m_Friends = friends;
		m_ImageLoader = new ImageLoaderFB(activity, facebook);
	}

	public int getCount() {
		return m_Friends.length;
	}

	public Object getItem(int position) {
		return m_Friends[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = m_Activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		}
		((TextView) row.findViewById(R.id.text)).setText(m_Friends[position].name);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// ImageLoaderFB shows a loaded picture only while the tag is still this friend's id.
		image.setTag(m_Friends[position].id);
		m_ImageLoader.displayImage(m_Friends[position].id, m_Activity, image);
		return row;
	}
}
