/*
 * Backs a spinner with options loaded from resources, each holding an id and a label. create()
 * reads a typed array whose entries point to two-item string arrays and sets the spinner layouts.
 * The adapter then answers counts, labels and ids from its own list instead of ArrayAdapter's
 * storage, which stays empty.
 */
package app.backkey.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ResourceSpinnerAdapter extends ArrayAdapter<String> {
	private ArrayList<? extends Option> options;
	private Context context;
	
	public static interface Option {
		public String getLabel();
		public long getId();
	};
	
	static class ResourceOption implements Option {
		private int id;
		private String label;
		
		public ResourceOption(int id, String label) {
			this.id = id;
			this.label = label;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public long getId() {
			return id;
		}
	}
	
	public ResourceSpinnerAdapter(Context context, int resource, ArrayList<? extends Option> options) {
		super(context, resource);
		this.context = context;
		this.options = options;
	}
	
	public static ResourceSpinnerAdapter create(Context context, Resources rs, int arrayID) {
		ArrayList<ResourceOption> options = loadOptions(rs, arrayID);
        ResourceSpinnerAdapter resourceAdapter = new ResourceSpinnerAdapter(context,  android.R.layout.simple_spinner_item, options);
        resourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return resourceAdapter;
	}
	
	// Each entry of the typed array points to a string array of {id, label}.
	private static ArrayList<ResourceOption> loadOptions(Resources rs, int id) {
		TypedArray ta = rs.obtainTypedArray(id);
		
		ArrayList<ResourceOption> result = new ArrayList<ResourceOption>();
		
		for (int i = 0; i < ta.length(); i++) {
			// Entries that are not resource references yield -1 and are skipped.
			int resId = ta.getResourceId(i, -1);
			if (resId > -1) {
		        String[] pair = rs.getStringArray(resId);
		        // The first string must be a decimal integer, or Integer.valueOf throws; {"5",
		        // "Large"} gives id 5 and label "Large".
		        result.add(new ResourceOption(Integer.valueOf(pair[0]), pair[1]));
			}
		}
		
		// Releases the typed array, which must not be used after this.
		ta.recycle();
		
		return result;
	}
	
    @Override
    public String getItem(int position) {
    	return options.get(position).getLabel();
    }
	
	@Override
	public int getCount() {
		return options.size();
	}
	
    /**
     * Returns the parsed id rather than the position, so selections can be matched by it.
     */
    @Override
    public long getItemId(int position) {
    	return options.get(position).getId();
    }    
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(options.get(position).getLabel());
	    return view;
    }	
}
