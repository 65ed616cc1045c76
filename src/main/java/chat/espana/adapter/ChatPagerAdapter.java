/*
 * Backs a ViewPager with one page per chat room, each a ChatListController built from a ChatRoom.
 * addPage and removePage change the page list and call notifyDataSetChanged. instantiateItem then
 * adds the controller's RecyclerView to the pager, and that same RecyclerView is the key
 * isViewFromObject compares against. Lookups by room title go through indexOfName, and
 * getPageTitle formats a title by the room's kind.
 */
package chat.espana.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import chat.espana.core.ChatListController;
import chat.espana.model.ChatRoom;
import chat.espana.util.AppUtils;

import java.util.LinkedList;

public class ChatPagerAdapter extends PagerAdapter {

    /**
     * Pages
     */
    private final LinkedList<ChatListController> pages;

    /**
     * Parent activity
     */
    private final Activity activity;

    public ChatPagerAdapter(Activity activity) {
        this.activity = activity;
        this.pages = new LinkedList<>();
    }

    private void refreshPages() {
        /* Notify pager of changes */
        notifyDataSetChanged();
    }

    /**
     * Returns the message adapter of the page at the given index.
     *
     * @param index Index in view pager
     * @return Message adapter, or null if there is no such page
     */
    private ChatMessageAdapter getAdapterAt(int index) {
        final ChatListController page = getPageAt(index);
        if (page != null) {
            return page.getAdapter();
        }
        return null;
    }

    /**
     * Bounds-checked: any index outside 0..size-1, including -1 from indexOfName, gives null
     * instead of throwing.
     */
    private ChatListController getPageAt(int index) {
        if (index >= 0 && index < pages.size()) {
            return pages.get(index);
        }
        return null;
    }

    /**
     * Returns the index of the first page whose room title equals name ignoring case, or -1.
     * getAdapterAt turns -1 into null.
     */
    public int indexOfName(String name) {
        int length = pages.size();
        for (int i = 0; i < length; i++) {
            ChatListController controller = pages.get(i);
            String title = controller.room.getTitle();
            if (title.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike getPageAt, this does not check the index; LinkedList.remove throws
     * IndexOutOfBoundsException when the index is out of range.
     */
    public void removePage(int index) {
        /* Remove page from data and notify adapter */
        pages.remove(index);
        refreshPages();
    }

    @Override
    public void destroyItem(ViewGroup containerView, int position, Object object) {
        containerView.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * POSITION_NONE tells the pager the page is gone. After notifyDataSetChanged it then calls
     * destroyItem and, if a page still sits at that position, instantiateItem again.
     */
    @Override
    public int getItemPosition(Object object) {
        if (pages.contains(object)) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // The same RecyclerView is added and returned, so destroyItem can remove it by casting the
        // key back to a View.
        ChatListController data = pages.get(position);
        RecyclerView recyclerView = data.getRecyclerView();
        view.addView(recyclerView);
        return recyclerView;
    }

    /**
     * New rooms go at the end, so the indexes of existing pages stay the same.
     */
    public void addPage(ChatRoom data) {
        /* Add page to pager */
        pages.add(new ChatListController(activity, data));
        refreshPages();
    }

    public ChatRoom getPageData(int position) {
        ChatListController page = getPageAt(position);
        if (page != null) {
            return page.getRoom();
        }
        return null;
    }

    public ChatMessageAdapter getAdapterByName(String name) {
        int index = indexOfName(name);
        return getAdapterAt(index);
    }

    @Override
    public String getPageTitle(int index) {
        ChatRoom chatPage = getPageData(index);
        if (chatPage != null) {
            // For kinds 3 and 1, the title is lower-cased and then passed to
            // AppUtils.capitalizeFirst; other kinds show the title unchanged. A missing page gives
            // an empty title.
            if (chatPage.getKind() == 3) {
                return AppUtils.capitalizeFirst(chatPage.getTitle().toLowerCase());
            } else if (chatPage.getKind() == 1) {
                return AppUtils.capitalizeFirst(chatPage.getTitle().toLowerCase());
            } else {
                return chatPage.getTitle();
            }
        }
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
