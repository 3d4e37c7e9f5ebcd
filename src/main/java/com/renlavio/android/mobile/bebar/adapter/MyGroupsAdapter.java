/*
 * Feeds a RecyclerView with group tiles followed by one trailing tile that opens group creation,
 * and keeps the tiles in a saved order. Group data comes in through addItems and onDataParsed.
 * Badge counts come from a local DataSource cache keyed by group id, and the saved id-to-position
 * order is read and written through Serializer. orderItems sorts the list on a thread-pool
 * AsyncTask, swaps the result in on the main thread, then reports through an OrderListener;
 * updateItem and updateItems throttle that sorting with three-second Handler delays. Binding sizes
 * each tile to a third of the screen width and handles the open, create and long-press mute
 * actions.
 */
package com.renlavio.android.mobile.bebar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlavio.android.mobile.bebar.BeBarApp;
import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.CreateGroupActivity;
import com.renlavio.android.mobile.bebar.activity.GroupActivity;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;
import com.renlavio.android.mobile.bebar.adapter.holders.AddGroupHolder;
import com.renlavio.android.mobile.bebar.adapter.holders.MyGroupHolder;
import com.renlavio.android.mobile.bebar.db.DataSource;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.http.HttpClient;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.GroupLight;
import com.renlavio.android.mobile.bebar.utils.Animator;
import com.renlavio.android.mobile.bebar.utils.AsyncFinishedListener;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.OderComparator;
import com.renlavio.android.mobile.bebar.utils.Serializer;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Positions 0 to size-1 show items. One extra last position, present only when items is non-empty,
 * shows the createGroup sentinel as the add tile.
 */
public class MyGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
  JsonParser.OnListParsedListener<Group> {
  public static final int TYPE_FOLLOWED = 0;
  public static final int TYPE_RECENT = 1;
  public static final int TYPE_ADD = 2;
  public int itemHeight = -1;
  public int itemWidth = -1;
  private Context context;
  private List<Group> items;
  public RecyclerView recyclerView;
  /**
   * Badge cache from group id to its local GroupLight. bindMyGroupHolder fills missing ids lazily
   * from dataSource, updateItem and updateItems drop ids so they reload, and orderItems and
   * updateBadges rebuild it.
   */
  private Map<Long, GroupLight> localGroups;
  /**
   * In recent mode addItems, updateItem and updateItems do no reordering.
   */
  private boolean isRecent;
  private DataSource dataSource;
  /**
   * Reused id-to-position map built by getGroupsOrder; orderItems reads its order from Serializer,
   * not from this field.
   */
  private Map<Long, Integer> groupsOrder;

  /**
   * Set on the background thread and cleared on the main thread, hence volatile. While true,
   * orderItems starts no new sort.
   */
  private volatile boolean isSorting = false;
  /**
   * Sentinel with id -999 that getItem returns for the trailing add slot; it is also the lock
   * around the sort body.
   */
  private final Group createGroup = new Group(-999, "", "", "");
  /**
   * Non-null while a delayed reorder from orderItemsDelayed is pending.
   */
  Handler orderHandler;

  public MyGroupsAdapter(Context context, RecyclerView recyclerView) {
    this.context = context;
    this.dataSource = DataSource.newInstance(context);
    // items starts as the list the groups manager returns, and the adapter changes that list in
    // place.
    this.items = BeBarApp.groupsManager.getFollowedGroups();
    this.localGroups = dataSource.getLocalGroups();
    this.recyclerView = recyclerView;
  }


  public void setIsRecent(boolean isRecent) {
    this.isRecent = isRecent;
  }

  /**
   * Replaces the list reference wholesale; later in-place changes act on the new list.
   */
  public void setItems(List<Group> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  public void addItems(List<Group> items) {

    // If the incoming list is empty, or its first id equals the current first id, nothing is added
    // and only the progress indicator is hidden.
    if (items.size() == 0 || (this.items.size() > 0 && getItem(0).getId() == items.get(0).getId())) {
      ((HomeActivity) context).hideProgress();
    } else {
      if (!isRecent && this.items.size() > 0) {
        removeCreateItem();
      }
      this.items.addAll(items);
      // Only the followed list is reordered. Its listener hides progress and refreshes the view
      // once the sorted list is in place.
      if (!isRecent) {
        orderItems(new OrderListener() {
          @Override
          public void orderingFinished() {
            ((HomeActivity) context).hideProgress();
            notifyDataSetChanged();
          }
        });
      } else {
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Collapses repeated calls into one reorder: while a run is pending, further calls are ignored,
   * and the run clears orderHandler so the next call can schedule again. new Handler() binds to
   * the calling thread's Looper, so the caller's thread needs one.
   */
  private void orderItemsDelayed() {
    if (orderHandler == null) {
      orderHandler = new Handler();
      orderHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          orderItems(new OrderListener() {
            @Override
            public void orderingFinished() {
              notifyDataSetChanged();
            }
          });
          orderHandler = null;
        }
      }, 3000);
    }
  }

  /**
   * Sorts items by the saved id-to-position order off the main thread and swaps the result in on
   * it. Groups with a saved position come first, in the order Utils.entriesSortedByValues gives;
   * the rest follow in their current list order, and duplicate ids collapse to one entry. Example:
   * saved {5:0, 9:1} returned by ascending value with items [9, 12, 5] gives [5, 9, 12]. With zero
   * or one item no task runs and the listener is called at once.
   */
  public void orderItems(final OrderListener listener) {
    if (items.size() > 1) {
      if (!isSorting)
        new AsyncTask<List, Void, List>() {
          private List<GroupLight> localList;

          @Override
          protected List doInBackground(List... origList) {
            isSorting = true;
            synchronized (createGroup) {
              removeCreateItem();
              List<Group> orderedList = new ArrayList<Group>(items.size());
              // Insertion order of this map keeps unsaved groups in their current list order;
              // putting a repeated id keeps one entry.
              Map<Long, Group> tmpMap = new LinkedHashMap<>(items.size());
              localList = dataSource.getLocalGroupsAsList();
              Map<Long, Integer> order = Serializer.loadOrder(context);
              List<Group> orderListTmp = new ArrayList<>();
              // Works on a copy of the passed list, so the loop below does not iterate the
              // adapter's list directly.
              orderListTmp.addAll(origList[0]);
              for (Group group : orderListTmp) {
                tmpMap.put(group.getId(), group);
              }
              Set<Map.Entry<Long, Integer>> orderedEntries = Utils.entriesSortedByValues(order);

              for (Map.Entry<Long, Integer> oderedEntry : orderedEntries) {
                Group group = tmpMap.get(oderedEntry.getKey());
                // Removing each matched id leaves only groups with no saved position for the
                // second pass; saved ids with no current group are skipped.
                tmpMap.remove(oderedEntry.getKey());
                if (group == null) {
                  continue;
                }
                orderedList.add(group);
              }

              Set<Map.Entry<Long, Group>> leftGroups = tmpMap.entrySet();
              for (Map.Entry<Long, Group> leftGroup : leftGroups) {
                Group group = leftGroup.getValue();
                if (group == null) {
                  continue;
                }
                orderedList.add(group);
              }

              return orderedList;
            }
          }

          @Override
          protected void onPostExecute(List retList) {
            super.onPostExecute(retList);
            Utils.log("OrderSorted", String.valueOf(items.get(0).getId()));
            // The list is replaced in place, so anything else holding this list sees the new
            // order.
            items.clear();
            items.addAll(retList);
            // The badge map is refilled here, on the main thread, where binding reads and writes it.
            localGroups.clear();
            for (GroupLight item : localList) {
              // GroupLights without a name are left out of the cache, so binding reloads them by
              // id.
              if (item.getName() != null && !item.getName().isEmpty())
                localGroups.put(item.getId(), item);
            }
            addCreateItem();
            if (listener != null) {
              listener.orderingFinished();
            }
            // isSorting is cleared only after the listener runs, so a listener that calls
            // orderItems starts no nested sort.
            isSorting = false;
            // The resulting positions are persisted, so the next sort starts from this order.
            Serializer.saveOrder(getGroupsOrder(), context);
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
    } else {
      // With too few items to sort, the listener still runs and progress is hidden, so callers get
      // the callback either way.
      addCreateItem();
      if (listener != null) {
        listener.orderingFinished();
      }
      ((HomeActivity) context).hideProgress();
    }

  }

  /**
   * Swaps in the new object for the first entry with the same id without notifying the view; the
   * change shows on the next bind.
   */
  public void groupVisited(Group item) {
    for (int i = 0; i < items.size(); i++) {
      if (item.getId() == getItem(i).getId()) {
        items.set(i, item);
        break;
      }
    }
  }

  public void addItem(Group item) {
    items.add(item);
    // The first group also brings the create slot, which an empty list does not show.
    if (items.size() == 1) {
      notifyItemRangeInserted(0, 2);
    } else {
      notifyItemInserted(items.size() - 1);
    }
  }

  /**
   * Drops the cached badge entry so the next bind reloads it from dataSource, redraws that tile,
   * and schedules a delayed reorder unless the group is already first. An id of -1 is ignored.
   */
  public void updateItem(long groupId) {
    if (groupId != -1) {
      localGroups.remove(groupId);
      if (!isRecent) {
        for (int i = 0; i < items.size(); i++) {
          if (getItem(i) != null)
            if (getItem(i).getId() == groupId) {
              notifyItemChanged(i);
              if (i != 0) {
                orderItemsDelayed();
              }
              break;
            }
        }
      }
    }
  }

  /**
   * Throttle flags for updateItems: sortingDelay marks a running three-second window, shouldSort a
   * reorder requested during it.
   */
  private boolean sortingDelay;
  private boolean shouldSort;

  /**
   * Reorders at most once at the start of each three-second window and once more at its end if
   * updates arrived meanwhile. Example: calls at 0 s, 1 s and 2 s sort at 0 s, set shouldSort at 1
   * s and 2 s, and sort again at 3 s.
   */
  public void updateItems(List<Long> groups) {
    if (!isRecent) {
      for (Long groupId : groups) {
        localGroups.remove(groupId);
        // Every entry with this id is redrawn, not just the first.
        for (int i = 0; i < items.size(); i++) {
          if (getItem(i) != null)
            if (getItem(i).getId() == groupId) {
              notifyItemChanged(i);
            }
        }
      }

      if (!sortingDelay)
        orderItems(new OrderListener() {
          @Override
          public void orderingFinished() {
            notifyDataSetChanged();
          }
        });
      else shouldSort = true;

      if (!sortingDelay) {
        sortingDelay = true;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            sortingDelay = false;
            if (shouldSort)
              orderItems(new OrderListener() {
                @Override
                public void orderingFinished() {
                  notifyDataSetChanged();
                  shouldSort = false;
                }
              });
          }
        }, 3000);
      }
    }
  }

  /**
   * Throws away the whole badge cache, reloads it from dataSource, then redraws all tiles.
   */
  public void updateBadges() {
    if (localGroups != null) {
      localGroups.clear();
    }
    this.localGroups = dataSource.getLocalGroups();
    notifyDataSetChanged();
  }

  /**
   * Empties the list and badge cache; the view is not notified here.
   */
  public void clearItems() {
    items.clear();
    localGroups.clear();
  }

  /**
   * Removes only the first entry with the given id; the view is fully refreshed even if nothing
   * matched.
   */
  public void removeItem(Group item) {
    for (int i = 0; i < items.size(); i++) {
      if (item.getId() == getItem(i).getId()) {
        items.remove(i);
        break;
      }
    }
    notifyDataSetChanged();
  }

  public void removeCreateItem() {
  }

  public void addCreateItem() {
    Utils.log("Sorted", "+ added, items size " + items.size());
  }

  public void removeItems(final List<Group> toUpdate, final AsyncFinishedListener finishListener) {
    // The background step has no work, so the task only defers the removal to a later main-thread
    // turn after a pass through the pool.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The list is changed here, on the main thread, where RecyclerView reads it. Only the first
        // item with each id is removed. Ids that are not present are ignored.
        for (int j = 0; j < toUpdate.size(); j++) {
          Group item = toUpdate.get(j);
          for (int i = 0; i < items.size(); i++) {
            if (item.getId() == getItem(i).getId()) {
              items.remove(i);
              break;
            }
          }
        }
        notifyDataSetChanged();
        if (finishListener != null) {
          finishListener.taskFinished();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  /**
   * The argument is ignored: stable ids are always turned on.
   */
  @Override public void setHasStableIds(boolean hasStableIds) {
    super.setHasStableIds(true);
  }


  /**
   * An unknown view type falls back to the add tile.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = null;
    RecyclerView.ViewHolder viewHolder = null;
    Utils.log("GROUPS create", String.valueOf(items.size()));
    if (viewType == TYPE_FOLLOWED) {
      v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_my_group, parent, false);
      viewHolder = new MyGroupHolder(v);
    } else if (viewType == TYPE_RECENT) {
      v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_recent_group, parent, false);
      viewHolder = new MyGroupHolder(v);
    } else if (viewType == TYPE_ADD) {
      v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_my_group_add_new, parent, false);
      viewHolder = new AddGroupHolder(v);
    } else {
      v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_my_group_add_new, parent, false);
      viewHolder = new AddGroupHolder(v);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    try {
      // A MyGroupHolder (a followed or recent group) gets the group binder, any other holder the add
      // binder. A NullPointerException anywhere during binding is swallowed and leaves the holder
      // as it was.
      if (holder instanceof MyGroupHolder) {
        Utils.log("MyAdapter", "bind Followed " + getItem(position).getName() + " " + getItem(position).getId());
        bindMyGroupHolder((MyGroupHolder) holder, position);
      } else {
        Utils.log("MyAdapter", "bind Add " + getItem(position).getName() + " " + getItem(position).getId());
        bindAddGroupHolder((AddGroupHolder) holder, position);
      }
    } catch (NullPointerException e) {
      //do nothing
    }
  }

  /**
   * Lays out a group tile: square avatar and mask, name, muted styling, badge, tap to open the
   * group and long-press to toggle mute.
   */
  private void bindMyGroupHolder(final MyGroupHolder holder, final int position) {
    final Group item = getItem(position);

    Animator.measureView(holder.itemRoot, context);

    // Tile edge in pixels is a third of the screen width less a 20 dp margin. Example: if
    // screenWidth gives 1080 and dpToPix(20) gives 60, side is 300 and the badge below is 100
    // across.
    int side = (Utils.screenWidth(context) / 3) - Utils.dpToPix(20, context);

    holder.ivGroupAvatar.getLayoutParams().height = side;
    holder.ivGroupAvatar.getLayoutParams().width = side;

    holder.ivMask.getLayoutParams().height = side;
    holder.ivMask.getLayoutParams().width = side;

    // Clearing first cancels any load still running for a recycled view, so an old avatar cannot
    // land on this tile.
    Glide.clear(holder.ivGroupAvatar);
    // An empty image field shows the default icon; otherwise the medium-size image is loaded with
    // that icon as placeholder and error image.
    if (!item.getImage().isEmpty()) {
      Glide.with(context).load(item.getMediumImage()).error(R.drawable.ic_def_icon).placeholder(R.drawable.ic_def_icon)
          .dontAnimate().into(holder.ivGroupAvatar);

    } else {
      holder.ivGroupAvatar.setImageResource(R.drawable.ic_def_icon);
    }
    holder.tvGroupName.setText(item.getName());
    // Pads a one-line name with a newline so names keep two lines. getLineCount returns 0 before
    // the text has been laid out, which also adds the newline.
    if (holder.tvGroupName.getLineCount()<2){
      holder.tvGroupName.append("\n");
    }
    Utils.log("PERMIT adapter", item.getName() + "  " + item.isAllowedToPublish());
    // The group goes as a Parcelable extra under "bar" with request code 55055; the context must
    // be a HomeActivity or the cast throws ClassCastException.
    holder.itemRoot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        ((HomeActivity) context).startActivityForResult(new Intent(context, GroupActivity.class)
          .putExtra("bar", (Parcelable) item), 55055);

      }
    });

    // Lazy badge fill: an id seen for the first time is looked up in dataSource and cached for
    // later binds.
    if (!localGroups.containsKey(item.getId())) {
      localGroups.put(item.getId(), dataSource.getLocalGroup(item.getId()));
    }
    // Muted tiles show the mute icon and mask and grey out the name; the else branch resets them
    // because holders are recycled.
    if (item.isMuted()) {
      holder.ivMute.setVisibility(View.VISIBLE);
      holder.ivMask.setVisibility(View.VISIBLE);
      holder.tvGroupName.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));

    } else {
      holder.ivMute.setVisibility(View.GONE);
      holder.ivMask.setVisibility(View.GONE);
      holder.tvGroupName.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    if (localGroups.containsKey(item.getId())) {
      GroupLight localGroup = localGroups.get(item.getId());

      // The badge is sized to a third of the tile edge.
      if (localGroup.getNotesNum() > 0) {
        holder.tvBadge.setText(localGroup.getNotesNumber());
        holder.tvBadge.getLayoutParams().height = side/3;
        holder.tvBadge.getLayoutParams().width = side/3;
        holder.tvBadge.setTextSize(13f);
        holder.tvBadge.setVisibility(View.VISIBLE);
      } else {
        holder.tvBadge.setVisibility(View.GONE);
      }
      holder.itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Optimistic toggle: the tile flips at once, then the server call is sent; on failure
          // the flag is flipped back and the tile redrawn.
          final boolean isMuted = !item.isMuted();
          item.setMuted(isMuted);
          notifyItemChanged(position);
          HttpClient.getInstance(context).setGroupMuted(item.getId(), isMuted, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
              Utils.log("Muted", "Success " + isMuted);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error,
                                  Context context1) {
              super.onFailure(statusCode, headers, responseBody, error, context1);
              item.setMuted(!isMuted);
              notifyItemChanged(position);
            }
          });
          return true;
        }
      });
    } else {
      holder.tvBadge.setVisibility(View.GONE);
      holder.ivMute.setVisibility(View.GONE);
    }
  }

  /**
   * Lays out the trailing add tile at the same edge size as group tiles and opens
   * CreateGroupActivity with request code 55056 on tap.
   */
  private void bindAddGroupHolder(final AddGroupHolder holder, final int position) {

    Animator.measureView(holder.itemRoot, context);
    holder.itemRoot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        ((Activity) context).startActivityForResult(new Intent(context, CreateGroupActivity.class),
                                                    55056);

      }
    });

    int side = (Utils.screenWidth(context) / 3) - Utils.dpToPix(20, context);

    holder.ivPlus.getLayoutParams().height = side;
    holder.ivPlus.getLayoutParams().width = side;
    holder.ivMask.getLayoutParams().height = side;
    holder.ivMask.getLayoutParams().width = side;
    // Changing LayoutParams fields alone does not trigger a new layout, so both views ask for one.
    holder.ivPlus.requestLayout();
    holder.ivMask.requestLayout();

  }

  /**
   * The sentinel id -999 always maps to TYPE_ADD. Other groups are checked for followed first,
   * then recent, and a group that is neither also gets TYPE_ADD. A NullPointerException while
   * reading the group yields TYPE_FOLLOWED.
   */
  @Override
  public int getItemViewType(int position) {
    int type;
    try {
      if (getItem(position).getId() != -999 && getItem(position).isFollowed()) {
        type = TYPE_FOLLOWED;
        Utils.log("MyAdapter",
                  "type Followed " + getItem(position).getName() + " " + getItem(position).getId());
      } else if (getItem(position).getId() != -999 && getItem(position).isRecent()) {
        type = TYPE_RECENT;
      } else {
        type = TYPE_ADD;
        Utils.log("MyAdapter", "type Add " + getItem(position).getName() + " " + getItem(position).getId());
      }
    } catch (NullPointerException e) {
      type = TYPE_FOLLOWED;
      Utils.log("MyAdapter", "type Followed at " + position);
    }
    return type;
  }

  /**
   * Any position at or past the end of items returns the createGroup sentinel. Example: with 3
   * groups, position 3 is the add slot.
   */
  public Group getItem(int position) {
    return position < this.items.size() ? items.get(position) : createGroup;
  }

  @Override
  public int getItemCount() {
    // one extra slot for the "create group" item
    return this.items.size() > 0 ? this.items.size() + 1 : 0;
  }

  /**
   * Stores the parsed groups locally, then merges them in via addItems. Progress is shown first
   * and hidden if syncing or adding throws, or if the list is null or empty.
   */
  @Override
  public void onDataParsed(final List<Group> list) {
    ((HomeActivity) context).showProgress();
    try {
      dataSource.syncGroups(list);
      addItems(list);

    } catch (Exception e) {
      ((HomeActivity) context).hideProgress();
    }
    if (list == null || list.size() < 1)
      ((HomeActivity) context).hideProgress();
  }


  /**
   * Re-sorts by the saved order when the host resumes; the listener adds no work of its own.
   */
  public void onResume() {
    orderItems(new OrderListener() {
      @Override
      public void orderingFinished() {

      }
    });
  }

  /**
   * Rebuilds the map from current list positions, e.g. items [5, 9, 12] give {5:0, 9:1, 12:2}. The
   * same map instance is returned each time and cleared on the next call, so callers should not
   * keep it.
   */
  public Map<Long, Integer> getGroupsOrder() {
    if (groupsOrder == null) {
      groupsOrder = new TreeMap<>(new OderComparator());
    } else {
      groupsOrder.clear();
    }
    for (int i = 0; i < items.size(); i++) {
      if (getItem(i) != null) {
        groupsOrder.put(getItem(i).getId(), i);
      }
    }
    return groupsOrder;
  }


  /**
   * Called on the main thread once a reorder has been applied, or at once when there is nothing to
   * sort.
   */
  public interface OrderListener{
    void orderingFinished();
  }

  /**
   * A null order resets to an empty map with the same comparator.
   */
  public void setGroupsOrder(Map<Long, Integer> order) {
    if (order != null) {
      groupsOrder = order;
    } else {
      groupsOrder = new TreeMap<>(new OderComparator());
    }
  }
}
