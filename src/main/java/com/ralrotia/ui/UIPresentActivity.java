/*
 * Shows one list row per widget class, each with the class name as a label and a live instance
 * built by reflection through its Context constructor. The row also sets the widget's text by
 * calling setText reflectively, if it has one. Tapping a UIButton or RoundTabBarItem switches it
 * to state 2 and schedules a switch back to 0 on a shared main-looper Handler. Every position has
 * its own view type, so a recycled row always holds a widget of the same class.
 */
package com.ralrotia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.tabbar.CircleTabBarItem;
import com.ralrotia.ui.tabbar.RoundTabBarItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a sample of each UI widget in a list.
 */
public class UIPresentActivity extends BaseActivity {
 
	private ListView listView;
	/**
	 * The order of this list fixes both the row order and each row's view type.
	 */
	private List<Class> itemClasses;
	/**
	 * Callbacks are posted with the tapped view as token, so removeCallbacksAndMessages with that
	 * view cancels only its own pending reset.
	 */
	private final Handler resetHandler = new Handler(Looper.getMainLooper());
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ui_present);
		setupList();
	}
 
	/**
	 * Every class here needs a constructor taking a Context; one without it gets a row with only
	 * the label.
	 */
	private List<Class> buildItemClasses(){
		List<Class> RESULT = new ArrayList<Class>();
		RESULT.add(RoundTabBarItem.class);
		RESULT.add(CircleTabBarItem.class);
		RESULT.add(UIImageView.class);
		RESULT.add(UIButton.class);
		return RESULT;
	}
	
	private void setupList(){
		listView = findViewById(R.id.list_view);
		itemClasses = buildItemClasses();
		PresentAdapter adapter = new PresentAdapter(this);
		listView.setAdapter(adapter);
	}
	
	private class PresentAdapter extends BaseAdapter{
		
		private Context context;
		
		private PresentAdapter(Context context) {
			super();
			this.context = context;
		}
 
		@Override
		public int getCount() {
			return itemClasses.size();
		}
 
		@Override
		public Object getItem(int position) {
			return position;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * With one view type per class, ListView never hands a row built for one class to another
		 * position.
		 */
		@Override
		public int getViewTypeCount() {
			return itemClasses.size();
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View RESULT;
			ViewHolder holder;
			final Class itemClass = itemClasses.get(position);
			// A new row is built only when no recycled view exists; the widget is created once per
			// row and kept.
			if(convertView==null){
				LinearLayout layout = new LinearLayout(context);
				RESULT = layout;
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				// Rows are a fixed 300 pixels tall.
				layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,300));
				
				TextView label = createLabel(itemClass.getSimpleName());
				layout.addView(label);
				
				View content = null;
				Constructor constructor;
				try {
					constructor = itemClass.getDeclaredConstructor(Context.class);
					// Any failure to find or call the constructor is printed and leaves content
					// null, so no container is added.
					content = (View) constructor.newInstance(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(content!=null){
					RelativeLayout containerLayout = new RelativeLayout(context);
					LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					// Weight 1 lets the container take the width left after the 350 pixel label.
					containerLayoutParams.weight = 1;
					containerLayout.setLayoutParams(containerLayoutParams);
					containerLayoutParams.setMargins(0, 10, 10, 10);// set margin for each item
					
					RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(250, 250);
					contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					content.setLayoutParams(contentParams);
					
					try {
						// getMethod finds only public setText(String) methods, inherited ones
						// included; a class without one keeps its own text after the printed
						// trace.
						Method m = itemClass.getMethod("setText", String.class);
						m.invoke(content, itemClass.getSimpleName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					content.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(v instanceof UIButton){
								final UIButton button = (UIButton) v;
								// State 2 reverts to 0 after 5000 ms, or at once on a second tap.
								// A reset that is already pending is cancelled.
								resetHandler.removeCallbacksAndMessages(button);
								// Example: a tap at time t sets state 2 and schedules state 0 at
								// t+5000 ms; a second tap before then cancels that reset and sets
								// 0 at once.
								if(button.getState()!=2){
									button.setState(2);
									// The Handler is bound to the main looper.
									resetHandler.postAtTime(new Runnable() {
										
										@Override
										public void run() {
											button.setState(0);
										}
									}, button, SystemClock.uptimeMillis() + 5000);
								}else{
									button.setState(0);
								}
							}else if(v instanceof RoundTabBarItem){
								// Same toggle and 5000 ms reset as for UIButton, keyed on this tab
								// item.
								final RoundTabBarItem tabBar = (RoundTabBarItem) v;
								resetHandler.removeCallbacksAndMessages(tabBar);
								if(tabBar.getState()!=2){
									tabBar.setState(2);
									resetHandler.postAtTime(new Runnable() {
										
										@Override
										public void run() {
											tabBar.setState(0);
										}
									}, tabBar, SystemClock.uptimeMillis() + 5000);
								}else{
									tabBar.setState(0);
								}
							}else if(v instanceof UIImageView){
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_loading);
								UIImageView circleView = (UIImageView) v;
							}
						}
					});
					
					// Styling is set once here, when the widget is created, and is not reapplied
					// to recycled rows.
					if(content instanceof UIImageView){
						((UIImageView) content).setBorderColor(Color.RED);
					}
					if(content instanceof UIButton){
						((UIButton) content).setBackgroundColor(Color.RED);
					}
					
					containerLayout.addView(content);
					layout.addView(containerLayout);
				}
				
				// content may be null here when construction failed; only label is read back on
				// reuse.
				holder = new ViewHolder();
				holder.label = label;
				holder.content = content;
				RESULT.setTag(holder);
			}else{
				RESULT = convertView;
				holder = (ViewHolder) RESULT.getTag();
			}
			// Runs on both new and recycled rows; because view types match positions, the text set
			// here is the same class name.
			holder.label.setText(itemClass.getSimpleName());
			return RESULT;
		}
		/**
		 * Labels are 350 pixels wide and as tall as the row, with text centered vertically.
		 */
		private TextView createLabel(String text){
			TextView RESULT = new TextView(context);
			RESULT.setText(text);
			RESULT.setTextColor(0xff000000);
			RESULT.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(350,LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(10, 10, 0, 10);
			RESULT.setLayoutParams(layoutParams);
			return RESULT;
		}
	}
	
	/**
	 * Kept in the row's tag so a recycled row's views are found without searching the layout.
	 */
	private static class ViewHolder{
		TextView label;
		View content;
	}
}
