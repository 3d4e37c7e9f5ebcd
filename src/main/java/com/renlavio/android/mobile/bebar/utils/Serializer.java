/*
 * Persists objects with Java serialization into files in the app's private storage. Fixed names
 * hold the group order map ("groups.hm"), the chat map ("private_chats.hm") and the publication
 * list ("publicationList"); single publications go to a file named after their class name and id.
 * Loaders catch read errors and fall back to the passed object or an empty map or list. alterOrder
 * and alterOrderImmediate share one static list of pending ids and one single-thread executor. Ids
 * queued while a task is scheduled join that task, which reloads the order, reranks it and saves
 * it once.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.os.Handler;

import com.renlavio.android.mobile.bebar.model.PrivateChatItem;
import com.renlavio.android.mobile.bebar.model.publication.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Serializer {
	
	public static void save(Publication object, Context context) {

        // The class name plus the id gives each publication its own file, and saving again
        // overwrites it.
        String filename = object.getClass().getName() + object.getId();
        File file = new File(filename);
        
        try {
            FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fout);

            oos.writeObject(object);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

	}
	
	/**
	 * Returns the argument unchanged when its file cannot be opened or read.
	 */
	public static Publication load(Publication object, Context context) {
		
		String filename = object.getClass().getName() + object.getId();
		File file = new File(filename);
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			ObjectInputStream is = new ObjectInputStream(fis);
			
			object = (Publication) is.readObject();
			file.delete();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return object;
	}

    public static void saveOrder(Map<Long, Integer> groups, Context context) {

        // An empty map is never written. Clearing the stored order therefore takes deleteOrder.
        if (groups.size() >= 1) {

            String filename = "groups.hm";
            File file = new File(filename);

            try {
                FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fout);

                oos.writeObject(groups);
                oos.close();
                Utils.log("Order", "save " + groups.size());
            } catch (IOException e) {
                e.printStackTrace();
                Utils.log("Order", "save failed " + groups.size());
            }
        }

    }

    public static void deleteOrder(Context context) {

        String filename = "groups.hm";
        context.deleteFile(filename);

    }

    public static Map<Long, Integer> loadOrder(Context context) {

        Map<Long, Integer> groups = null;
        String filename = "groups.hm";
        File file = new File(filename);

        try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);

            groups = (TreeMap<Long, Integer>) is.readObject();
            Utils.log("Order", "load " + groups.size());
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // When no order can be read, an empty TreeMap with OderComparator is returned, so
            // callers never get null from a failed read.
            groups = new TreeMap<>(new OderComparator());
            Utils.log("Order", "load failed " + groups.size());
        }

        return groups;
    }

    private static ScheduledThreadPoolExecutor executor;
    /**
     * Group ids waiting for the next reorder, in the order they were changed.
     */
    private static List<Long> changedGroups;
    private static Handler orderingHandler;

    // Moves the changed groups to the top of the stored order, most recent first
    public static void alterOrder(final long groupId, final Context context) {

        // An executor is created only when none exists, so ids added while a task is pending are
        // handled by that task.
        if (changedGroups == null) {
            changedGroups = new ArrayList<>();
        }
        changedGroups.add(groupId);

        if (executor == null) {
            try {
                executor = new ScheduledThreadPoolExecutor(1);
                // The 500 ms delay batches quick successive changes into a single load and save.
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Map<Long, Integer> ordered = loadOrder(context);

                        // Changed ids are removed first so the shift below does not apply to them.
                        for (Long gId : changedGroups) {
                            ordered.remove(gId);
                        }
                        Set<Map.Entry<Long, Integer>> entries = ordered.entrySet();
                        for (Map.Entry<Long, Integer> entry : entries) {
                            ordered.put(entry.getKey(), entry.getValue() + changedGroups.size());
                        }

                        // Example: pending [5, 9] with the stored order {1:0, 2:1}. The shift by 2
                        // gives {1:2, 2:3}, then 5 gets rank 1 and 9 gets rank 0.
                        for (int i = 0; i < changedGroups.size(); i++) {
                            ordered.put(changedGroups.get(i), changedGroups.size() - 1 - i);
                        }
                        changedGroups.clear();
                        saveOrder(ordered, context);
                        Utils.log("Order", "alter " + ordered.get((long)343));
                        // Clearing the executor reference lets the next call schedule a new task.
                        executor.shutdown();
                        executor = null;
                    }
                }, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                executor = null;
            }
        }
    }

    /**
     * Same reordering as alterOrder, but with zero delay. Because it shares the pending list and
     * executor, an id added while a delayed task is pending just joins that task and waits for its
     * delay.
     */
    public static void alterOrderImmediate(final long groupId, final Context context) {

        if (changedGroups == null) {
            changedGroups = new ArrayList<>();
        }
        changedGroups.add(groupId);

        if (executor == null) {
            try {
                executor = new ScheduledThreadPoolExecutor(1);
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Map<Long, Integer> ordered = loadOrder(context);

                        for (Long gId : changedGroups) {
                            ordered.remove(gId);
                        }
                        Set<Map.Entry<Long, Integer>> entries = ordered.entrySet();
                        for (Map.Entry<Long, Integer> entry : entries) {
                            ordered.put(entry.getKey(), entry.getValue() + changedGroups.size());
                        }

                        for (int i = 0; i < changedGroups.size(); i++) {
                            ordered.put(changedGroups.get(i), changedGroups.size() - 1 - i);
                        }
                        changedGroups.clear();
                        saveOrder(ordered, context);
                        Utils.log("Order", "alter " + ordered.size());
                        executor.shutdown();
                        executor = null;
                    }
                }, 0, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                executor = null;
            }
        }
    }

	/**
	 * Rewrites the whole map. MODE_PRIVATE replaces the file's previous contents.
	 */
	public static void saveChatsCache(HashMap<Long, PrivateChatItem> chats, Context context) {

		String filename = "private_chats.hm";
		File file = new File(filename);
		
		if (file.exists()) file.delete();
		
		try {
			FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fout);

			oos.writeObject(chats);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns an empty map when the file is missing, cannot be read, or holds another type.
	 */
	public static HashMap<Long, PrivateChatItem> getChatsCache(Context context) {

		HashMap<Long, PrivateChatItem> chats = new HashMap<>();
		String filename = "private_chats.hm";
		File file = new File(filename);

		try {
			FileInputStream fis = context.openFileInput(filename);
			ObjectInputStream is = new ObjectInputStream(fis);

			chats = (HashMap<Long, PrivateChatItem>) is.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			chats = new HashMap<>();
		}

		return chats;
	}

	public static void clearStorage(Context context) {

		File dir = context.getFilesDir();
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			// Deletes each direct entry of the files directory. File.delete does not recurse, so a
			// non-empty subdirectory is left in place.
			for (int i = 0; i < children.length; i++)
			{
				new File(dir, children[i]).delete();
			}
		}
	}

	/**
	 * Depth-first: children are deleted before their parent, so each directory is already empty
	 * when its own delete runs.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

    public static void savePublications(List<Publication> publicationList, Context context) {

        // The whole list is stored in one file and replaced on each save.
        String filename = "publicationList";
        File file = new File(filename);

        try {
            FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fout);

            oos.writeObject(publicationList);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static List<Publication> loadPublications(Context context) {

        // Stays an empty list when the file cannot be opened or read.
        List<Publication> publications = new ArrayList<>();
        String filename = "publicationList";
        File file = new File(filename);

        try {
            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);

            publications = (List<Publication>) is.readObject();
            file.delete();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return publications;
    }
}
