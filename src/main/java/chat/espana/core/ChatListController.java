/*
 * Builds the vertical message list for one chat room, attaching the room's adapter, a
 * bottom-anchored layout and a 3 px gap under each item. A scroll listener keeps the static
 * autoScroll flag true only while the list sits at its bottom; isAutoScroll reads it.
 */
package chat.espana.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.adapter.ChatMessageAdapter;
import chat.espana.model.ChatRoom;

public class ChatListController {

	/**
	 * Static, so one flag is shared by every controller and reflects whichever list scrolled last.
	 */
	public static boolean autoScroll = true;
	public ChatMessageAdapter adapter;
	public ChatRoom room;
	public RecyclerView recyclerView;
	private final LinearLayoutManager layoutManager;

	@SuppressLint("WrongConstant")
	public ChatListController(Activity activity, ChatRoom room) {
		// Initialize
		this.room = room;
		this.recyclerView = createRecyclerView(activity);
		this.adapter = new ChatMessageAdapter(activity, recyclerView, room);
		this.layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
		// Stacking from the end makes a short message list sit against the bottom edge instead of
		// the top.
		layoutManager.setStackFromEnd(true);

		// Decoration
		SpacingDecoration decoration = new SpacingDecoration(3);

		// --------------------------------------------------------------------
		// RecyclerView Creation
		// --------------------------------------------------------------------
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setVerticalScrollBarEnabled(true);
		recyclerView.addItemDecoration(decoration);
		recyclerView.setAdapter(adapter);
		// Tells RecyclerView that adapter changes do not alter its own size, so it need not
		// re-measure itself on each update.
		recyclerView.setHasFixedSize(true);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// canScrollVertically(1) is true while content remains below, that is, the user
				// has scrolled up, which clears the flag; reaching the bottom sets it again.
				if (ChatListController.this.recyclerView.canScrollVertically(1)) {
					if (autoScroll) {
						autoScroll = false;
					}
				} else {
					if (!autoScroll) {
						autoScroll = true;
					}
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private RecyclerView createRecyclerView(Context context) {
		RecyclerView recyclerView;
		try {
			// Inflated with no parent, so the layout root's params are not applied; if inflation
			// throws, a bare RecyclerView without the layout's attributes is used instead.
			recyclerView = LayoutInflater.from(context).inflate(R.layout.item_chat_list, null).findViewById(R.id.chat_list);
		} catch (Exception ignored) {
			recyclerView = new RecyclerView(context);
		}

		return recyclerView;
	}

	public static boolean isAutoScroll() {
		return autoScroll;
	}

	public ChatMessageAdapter getAdapter() {
		return adapter;
	}

	public ChatRoom getRoom() {
		return room;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public static class SpacingDecoration extends RecyclerView.ItemDecoration {

		private final int spacing;

		SpacingDecoration(int spacing) {
			super();

			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only the bottom gap is set; the other sides stay as passed in.
			outRect.bottom = spacing;
		}
	}

}
