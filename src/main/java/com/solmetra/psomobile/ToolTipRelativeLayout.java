package com.solmetra.psomobile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A relative layout used to add multiple tooltip views to a parent view.
 * 
 */
public class ToolTipRelativeLayout extends RelativeLayout
{
	public ToolTipRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Attaches a new tooltip to view according to spec, adds it as a child of this layout and
	 * returns it.
	 */
	public ToolTip addToolTip(ToolTipSpec spec, View view)
	{
		ToolTip toolTip = new ToolTip(getContext());
		toolTip.attach(spec, view);
		addView(toolTip);
		return toolTip;
	}
}
