/*
 * RecyclerView adapter over a Playlist. It inflates one row layout for all rows and reports taps
 * and context-menu requests, by adapter position, through the two callback interfaces. Swapping
 * the playlist refreshes every row. A row's activated state comes from the playlist's current
 * index.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title in text1, description in text2 when the row layout
 * has it), with the current track activated. A tap selects the track and a long press opens its
 * context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface ItemClickListener
	{
		void onPlaylistItemSelected(int position);
	}

	public interface ContextMenuCreator
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayoutId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
		Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract. No
		// views are cached in the holder, so each bind calls findViewById again.
		final RecyclerView.ViewHolder holder =
			new RecyclerView.ViewHolder(inflater.inflate(rowLayoutId, parent, false)) {};
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read when the click happens, not when the holder is made,
				// because a holder is reused for many rows. It can be RecyclerView.NO_POSITION
				// (-1) while the row is being removed.
				clickListener.onPlaylistItemSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
		// text2 is optional: a row layout without it yields null, and the description is skipped.
		TextView description = (TextView) holder.itemView.findViewById(android.R.id.text2);
		if (description != null)
			description.setText(item.description);
		// Activated is set to true or false on every bind, so a recycled row never keeps the
		// highlight of the row it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
