/*
 * List adapter for recent files. Each entry is a path string, optionally followed by "///" and
 * more text. Each row shows the file name above its parent path. Counting, lookup and the empty
 * check all treat a null list as empty.
 */
package fennotia.javelin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RecentFileAdapter extends ArrayAdapter
{
	private List items = null;
	private Context context = null;
	
	public RecentFileAdapter(Context context, int textViewResourceId, List items)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
	}
	
	public String getItemAt(int index)
	{
		// A null list or an index out of range gives null instead of throwing; getItem inherits
		// this behaviour.
		if(items == null || index < 0 || index >= items.size())
			return null;
		return (String)items.get(index);
	}
	
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}
	
	public Object getItem(int i)
	{
		return getItemAt(i);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		// When items is null, getCount is 0, so a list will not ask for rows in that state.
		if(items == null)
			return null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never used.
		view = inflater.inflate(R.layout.lv_item, parent, false);
		TextView file = (TextView)view.findViewById(R.id.textView_large);
		TextView dir = (TextView)view.findViewById(R.id.textView_small);
		String value = (String)items.get(position);
		// Only the part before "///" is shown. For example, "/docs/a.pdf///x" is shown as
		// "/docs/a.pdf".
		int index = value.indexOf("///");
		if(index >= 0)
			value = value.substring(0, index);
		file.setText(JavelinFiles.getFileName(value));
		dir.setText(JavelinFiles.getParentPath(value));
		return view;

	}

	public boolean isEmpty()
	{
		return items == null || items.size() == 0;
	}

}
