/*
 * Shows scenes in a four-column grid with two modes, switched by changeEdit from a click on the
 * caption view or a long press on a scene. In normal mode a tap either sends the scene's control
 * message over CnetMqtt with a loading animation, or opens SceneActivity for a scene not yet
 * configured. In edit mode a tap opens a menu dialog and a long press starts a drag: the listener
 * is told and the cell hidden. cacul then moves the scene as the drag point crosses cells, and
 * endDrag ends it. Leaving edit mode saves the new order through GateContainer.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.SceneActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.data.ViewContainer;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.SceneMenuDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneAdapter extends BaseAdapter
{
	private final int VIEW_TYPE_COUNT = 2;
	private final int VIEW_TYPE_EDIT = 0;
	private final int VIEW_TYPE_SCENE = 1;
	
	private View hint = null;
	private TextView txt = null;
	private Context context;
	private List<SceneItem> lists = new ArrayList<SceneItem>();
	private boolean edit = false;
	private ViewContainer manage = new ViewContainer();
	/**
	 * Index of the scene being dragged, kept equal to its current place in lists while a drag
	 * runs; -1 means no drag, and cacul then returns at once.
	 */
	private int inv = -1;
	private AdapterListener listener = null;
	
	/**
	 * hint and txt are stored before setList runs because setList changes the hint's visibility
	 * without a null check.
	 */
	public SceneAdapter(Context context, View hint, TextView txt, List<SceneItem> scenes)
	{
		this.context = context;
		this.hint = hint;
		this.txt = txt;
		
		txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				changeEdit();
			}
		});
		setList(scenes);
	}
	
	public boolean isEdit()
	{
		return edit;
	}
	
	public void changeEdit()
	{
		edit = !edit;
		if (edit)
		{
			txt.setText(R.string.save);
			txt.setTextColor(context.getResources().getColor(R.color.cpb_red));
			HintDialog.showToast(context, R.string.edit_scene, null);
		}
		else
		{
			// Leaving edit mode stores the current order as a JSON array of gate and scene id
			// pairs, in list order.
			JSONArray ja = new JSONArray();
			try
			{
				for (int i = 0; i < lists.size(); i++)
				{
					SceneItem item = lists.get(i);
					JSONObject jo = new JSONObject();
					jo.put("gate", item.getGateId());
					jo.put("id", item.getSceneId());
					ja.put(jo);
				}
			}
			catch (JSONException e)
			{
				Logcat.e("SceneAdapter new order json error=>\n" + e.toString());
				e.printStackTrace();
			}
			GateContainer.getInstance(context).saveScenes(ja.toString());
			txt.setText(R.string.edit);
			txt.setTextColor(context.getResources().getColor(R.color.txt_green));
			HintDialog.showToast(context, R.string.quit_edit, null);
		}
		// Needed because getItemViewType reads edit, so every row must be rebound with the other
		// layout.
		notifyDataSetChanged();
	}
	
	public void setList(List<SceneItem> scenes)
	{
		lists = scenes;
		if (lists.isEmpty())
		{
			hint.setVisibility(View.VISIBLE);
		}
		else
		{
			hint.setVisibility(View.GONE);
		}
		Logcat.v("refresh scenes list size=>" + scenes.size());
		notifyDataSetChanged();
	}
	
	// maps the drag point to a cell of the 4-column grid and moves the dragged scene there
	public void cacul(final int x, final int y)
	{
		if (inv == -1)
		{
			return;
		}
		
		int sel = 0;
		int off = 0;
		int col = 0;
		int row = 0;
		int size = lists.size();
		
		// Scans the first row's cells left to right, stops at the first whose recorded x lies
		// beyond the point, then steps back one. With cells at x 0, 100, 200 and 300 and x 150,
		// the loop stops at col 2, giving col 1. A point right of all four gives col 3.
		for (col = 0; col < 4; col++)
		{
			if (col >= size)
			{
				break;
			}
			int[] loc = manage.getLoc(col);
			if ((loc == null) || (loc[0] > x))
			{
				break;
			}
		}
		if (col > 0)
		{
			col -= 1;
		}

		// Same scan over the first cell of each row, comparing y, to pick the row.
		for (row = 0; row * 4 < size; row++)
		{
			off = row * 4;
			int[] loc = manage.getLoc(off);
			if ((loc == null) || (loc[1] > y))
			{
				break;
			}
		}
		if (row > 0)
		{
			row -= 1;
		}

		// A cell past the last scene is clamped to the last one; with 6 scenes, col 3 of row 1
		// gives 7, which becomes 5.
		sel = col + row * 4;
		if ((sel >= size) && (size != 0))
		{
			sel = size - 1;
		}
		if (inv != sel)
		{
			Logcat.i("find grid view inv:" + inv + " sel:" + sel);
			// Removing the scene at inv and inserting it at sel shifts the scenes between them by
			// one. The cell at inv is then shown again and the one at sel hidden, so the gap
			// follows the dragged item.
			if ((inv < size) && (inv >= 0))
			{
				SceneItem itemInv = lists.remove(inv);
				if (sel > lists.size())
				{
					sel = lists.size();
				}
				lists.add(sel, itemInv);
				notifyDataSetChanged();
			}
			manage.visOne(inv, View.VISIBLE);
			manage.visOne(sel, View.INVISIBLE);
		}
		// inv now holds the item's new index, so the next call moves it from there.
		inv = sel;
	}

	private void startDrag(int position)
	{
		inv = position;
		manage.visOne(inv, View.INVISIBLE);
	}
	
	public void endDrag()
	{
		manage.visOne(inv, View.VISIBLE);
		inv = -1;
	}
	
	@Override
	public int getCount()
	{
		return (lists != null) ? lists.size() : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// All rows share one type, set only by edit; with two types the list recycles only views
		// of the matching layout.
		return edit ? VIEW_TYPE_EDIT : VIEW_TYPE_SCENE;
	}

	@Override
	public Object getItem(int pos)
	{
		return ((pos >= 0) && (pos < lists.size())) ? lists.get(pos) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final SceneItem scene = lists.get(position);
		final int type = getItemViewType(position);
		ViewBean vb;
		View contentView = convertView;
		if (contentView == null)
		{
			vb = new ViewBean();

			Logcat.v("SceneAdpter getView new pos==>" + position + " viewType="+type);
			switch (type)
			{
			case VIEW_TYPE_EDIT:
				contentView = LayoutInflater.from(context).inflate(R.layout.item_scene_edit, parent, false);
				break;
			case VIEW_TYPE_SCENE:
				contentView = LayoutInflater.from(context).inflate(R.layout.item_scene, parent, false);
				// Only the scene layout has the loading image; in the edit layout vb.load stays
				// null and is not read.
				vb.load = (ImageView)contentView.findViewById(R.id.loading);
				break;
			default:
				break;
			}
			vb.name = (TextView)contentView.findViewById(R.id.name);
			vb.img = (ImageView)contentView.findViewById(R.id.img);
			contentView.setTag(vb);
		}
		else
		{
			vb = (ViewBean)contentView.getTag();
		}
		
		vb.name.setText(scene.getName());
		vb.img.setImageLevel(scene.getType());
		vb.img.setEnabled(scene.isEnable());
		vb.name.setEnabled(scene.isEnable());
		
		if (type == VIEW_TYPE_EDIT)
		{
			contentView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					new SceneMenuDialog(context, scene);
				}
			});
			
			final View dragView = contentView;
			contentView.setOnLongClickListener(new View.OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(View v)
				{
					Logcat.e("scene move onLongClick");
					if (listener != null)
					{
						listener.onDragStart(dragView, 2);
						startDrag(position);
					}
					return true;
				}
			});

			// Records this cell under its position in manage, whose getLoc and visOne cacul and
			// the drag methods use by index.
			manage.addOne(contentView, position);
		}
		else
		{
			final AnimationDrawable anim = (AnimationDrawable)vb.load.getDrawable();
			final ViewBean holder = vb;
			contentView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A configured scene runs at once, and the loading image stays visible until
					// the LoadDialog is dismissed.
					if (scene.isConfig())
					{
						CnetMqtt.getInstance(context).sendMSG(scene.getTopic(), scene.control());
						
						holder.load.setVisibility(View.VISIBLE);
						anim.start();
						new LoadDialog(context, R.string.loading, 1).setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								anim.stop();
								holder.load.setVisibility(View.GONE);
							}
						});
					}
					else
					{
						HintDialog.showToast(context, R.string.scene_config_hint, null);
						Intent it = new Intent(context, SceneActivity.class);
						it.putExtra("scene", scene);
						context.startActivity(it);
					}
				}
			});
			contentView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					Logcat.e("scene edit onLongClick");
					changeEdit();
					return true;
				}
			});
		}
		
		return contentView;
	}
	
	public void setListener(AdapterListener listener)
	{
		this.listener = listener;
	}
	
    public final class ViewBean
    {
    	 TextView name;
         ImageView img;
         ImageView load;
    }
}
