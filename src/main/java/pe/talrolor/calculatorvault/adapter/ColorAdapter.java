/*
 * Shows one colored swatch per string in colors. getItem returns the position itself, so callers
 * map a choice back through their own array.
 */
package pe.talrolor.calculatorvault.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import pe.talrolor.calculatorvault.R;

@SuppressLint("NewApi")
public class ColorAdapter extends BaseAdapter {
	private Activity activity;
	private String[] colors;

	public ColorAdapter(Activity activity, String[] colors) {
		super();
		this.activity = activity;
		this.colors = colors;
	}

	@Override
	public int getCount() {
		return colors.length;

	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = activity.getLayoutInflater().inflate(R.layout.raw_item_color,
					null);

		ImageView swatch = (ImageView) vi.findViewById(R.id.iv1);
		// mutate() gives this swatch a drawable of its own, not the state every swatch shares.
		GradientDrawable bgShape = (GradientDrawable) swatch.getBackground().mutate();
		// parseColor accepts forms such as "#FF0000"; a string it cannot parse throws
		// IllegalArgumentException while the grid is drawn.
		bgShape.setColor(Color.parseColor(colors[position]));
		// setBackground exists from API 16; older releases take the deprecated
		// setBackgroundDrawable, which is why the warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			swatch.setBackground(bgShape);
		else
			swatch.setBackgroundDrawable(bgShape);

		return vi;
	}

	
}
