/*
 * onCreate reads the extras, picks the broadcast controller, fixes the target group or loads the
 * followed groups, and starts the content source for the type. Content arrives through
 * onActivityResult, a tapped search result, or the link field read in proceed. proceed then runs a
 * chain: the resource helper calls resourceCreated, createMessage makes one message, and createPin
 * posts it to every target group. Each pin goes through pinCreated and a PinNotifier, then
 * pinDone. pending, published, groups and content are the state shared along the chain, and
 * pending blocks a second run while one is in flight.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.activity.broadcast_controller.AdminPinBroadcastController;
import com.renlavio.android.mobile.bebar.activity.broadcast_controller.UserPinBroadcastController;
import com.renlavio.android.mobile.bebar.adapter.GifsAdapter;
import com.renlavio.android.mobile.bebar.adapter.GoogleImagesAdapter;
import com.renlavio.android.mobile.bebar.adapter.PublishGroupsAdapter;
import com.renlavio.android.mobile.bebar.adapter.holders.VideoHolder;
import com.renlavio.android.mobile.bebar.chat.SocketEventListener;
import com.renlavio.android.mobile.bebar.chat.SocketNotifier;
import com.renlavio.android.mobile.bebar.content.ImageResourceHelper;
import com.renlavio.android.mobile.bebar.content.VideoResourceHelper;
import com.renlavio.android.mobile.bebar.content.WebResourceHelper;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.ChatMessage;
import com.renlavio.android.mobile.bebar.model.Group;
import com.renlavio.android.mobile.bebar.model.media.MediaItem;
import com.renlavio.android.mobile.bebar.model.media.VideoItem;
import com.renlavio.android.mobile.bebar.model.publication.Content;
import com.renlavio.android.mobile.bebar.model.publication.Publication;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.ImageUtils;
import com.renlavio.android.mobile.bebar.utils.ItemClickSupport;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.PermissionChecker;
import com.renlavio.android.mobile.bebar.utils.SafeClickListener;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.utils.auth.ITokenRefreshedListener;
import com.renlavio.android.mobile.bebar.utils.auth.TokenManager;
import com.renlavio.android.mobile.bebar.utils.loader.ListLoader;
import com.renlavio.android.mobile.bebar.utils.loader.YoutubeListLoader;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publish screen. "type" says where the content comes from: 0 camera, 1 gallery, 2 YouTube
 * search, 3 a typed link, 4 repin of "pin", 8 GIF search, 9 image search. Publishing turns the
 * content into a web resource, writes the message, creates one pin per chosen group (or the given
 * "bar"), tells each group's socket and finishes with RESULT_OK.
 */
public class CreatePinActivity extends BaseActivity implements WebResourceHelper.ResourceCallback {

    /**
     * Request codes for the camera and gallery results that onActivityResult accepts.
     */
    private static final int TAKE_PHOTO = 11011, PICK_IMAGE = 22022;

    /**
     * Read when each pin is created, to also set it as the group's broadcast, and when the socket
     * is notified.
     */
    public boolean isBroadcast;

    private int type;
    private Group bar;
    private Publication pin;
    /** What the resource helper gets: a File, an image or GIF url, or a video or link url. */
    private Object content;
    /**
     * The target groups: the fixed "bar", or at most one group chosen from the list.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Search results shared by the video, GIF and image adapters and by the item click handler.
     */
    private final List<MediaItem> results = new ArrayList<>();
    /** Pins still being created; above 0 while publishing. */
    private int pending;
    /**
     * Set once any pin is created; pinDone closes the screen only then.
     */
    private boolean published;

    private EditText etText, etSearch;
    private View pb;
    private RecyclerView rvResults;
    private ListView lvGroups;
    private PublishGroupsAdapter groupsAdapter;
    private YoutubeListLoader youtubeLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated by hand so the root view can be passed to the broadcast controller.
        View root = getLayoutInflater().inflate(R.layout.activity_create_pin, null);
        setContentView(root);
        type = getIntent().getIntExtra("type", 0);
        // "bar" and "pin" may both be absent. A repin (type 4) needs "pin", and a missing "bar"
        // means the group is chosen from a list.
        bar = getIntent().getParcelableExtra("bar");
        pin = getIntent().getParcelableExtra("pin");

        etText = (EditText) findViewById(R.id.etText);
        etSearch = (EditText) findViewById(R.id.etSearch);
        pb = findViewById(R.id.pbPin);
        rvResults = (RecyclerView) findViewById(R.id.rvResults);
        lvGroups = (ListView) findViewById(R.id.lvGroups);

        // Only a group's admin may turn the pin into the group's broadcast.
        if (bar != null && bar.isAdministrated())
            new AdminPinBroadcastController(this, root);
        else
            new UserPinBroadcastController(this, root);

        // A fixed group hides the choice, so groupsAdapter stays null, and showResults relies on
        // that.
        if (bar != null) {
            groups.add(bar);
        } else {
            groupsAdapter = new PublishGroupsAdapter(this);
            lvGroups.setAdapter(groupsAdapter);
            lvGroups.setVisibility(View.VISIBLE);
            // The token is refreshed first because loadGroups sends the stored token.
            TokenManager.refresh(this, httpClient, new ITokenRefreshedListener() {
                @Override
                public void tokenRefreshed() {
                    loadGroups(1);
                }
            });
        }

        // The savedInstanceState check keeps a recreated activity from opening the camera or
        // gallery a second time.
        if (type == 0) {
            if (savedInstanceState == null)
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
        } else if (type == 1) {
            if (savedInstanceState == null)
                pickImage();
        } else if (type == 4) {
            // A repin starts from the original text and previews the original resource's image and
            // title.
            etText.setText(pin.getMessage().getText());
            showPreview(pin.getMessage().getResource().getImage(), pin.getMessage().getResource().getTitle());
        } else {
            // Types 2, 3, 8, 9 and any other value end up here.
            initSearch();
        }
    }

    private void initSearch() {
        findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
        // Every type other than 2, 3 and 8 gets the image search hint.
        etSearch.setHint(type == 2 ? R.string.ui_video_search_hint : type == 3 ? R.string.ui_link_hint
                : type == 8 ? R.string.ui_gif_search_hint : R.string.ui_image_search_hint);
        // A link is read from the field when publishing.
        if (type == 3) {
            findViewById(R.id.ibSearch).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.ibSearch).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                search();
            }
        });
        // YouTube results page through the loader bound to the recycler. Images and GIFs come as a
        // single response.
        if (type == 2) {
            rvResults.setLayoutManager(new LinearLayoutManager(this));
            rvResults.setAdapter(new VideosAdapter());
            youtubeLoader = new YoutubeListLoader(this);
            youtubeLoader.bindToRecycler(rvResults);
            youtubeLoader.addLoadListener(new ListLoader.PageLoadedListener<VideoItem>() {
                @Override
                public void nextPageLoaded(List<VideoItem> items) {
                    // The explicit type argument makes the shared listener append VideoItems to
                    // results.
                    CreatePinActivity.this.<VideoItem>resultsListener().onDataParsed(items);
                }

                @Override
                public void previousPageLoaded(List<VideoItem> items) {
                }

                @Override
                public void errorLoadingPage(int page, Throwable error) {
                    pb.setVisibility(View.GONE);
                    Utils.toast(CreatePinActivity.this, getString(R.string.server_error));
                }
            });
        } else {
            rvResults.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            // The raw List cast lets the same MediaItem list back either adapter.
            rvResults.setAdapter(type == 8 ? new GifsAdapter(this, (List) results) : new GoogleImagesAdapter(this, (List) results));
        }
        ItemClickSupport.addTo(rvResults).setOnItemClickListener(new ItemClickSupport.OnItemSafeClickListener() {
            @Override
            public void onItemSafeClick(RecyclerView recyclerView, int position, View v) {
                MediaItem item = results.get(position);
                // A video result carries the video id; the resource is made from its watch page.
                content = type == 2 ? "https://www.youtube.com/watch?v=" + item.getUrl() : item.getUrl();
                showPreview(item.getPreviewUrl(), item instanceof VideoItem ? ((VideoItem) item).getTitle() : "");
                // Hides the results and shows the group list again when there is one.
                showResults(false);
            }
        });
    }

    private void search() {
        // Trimmed, so a query of only spaces counts as empty.
        String query = etSearch.getText().toString().trim();
        if (query.isEmpty()) {
            Utils.toast(this, getString(R.string.empty_search));
            return;
        }
        Utils.hideKeyboard(this);
        // Old results are cleared before the new request, so a failed search leaves the list
        // empty.
        results.clear();
        rvResults.getAdapter().notifyDataSetChanged();
        showResults(true);
        pb.setVisibility(View.VISIBLE);
        // The loader keeps its own pages, so it is cleared and given the query. Its pages come
        // back through nextPageLoaded.
        if (type == 2) {
            youtubeLoader.clearData();
            youtubeLoader.setQueryString(query);
            youtubeLoader.loadNextPage();
            return;
        }
        AsyncResponseHandler handler = new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody);
                if (type == 8)
                    JsonParser.parseGifs(resp, CreatePinActivity.this.resultsListener());
                else
                    JsonParser.parseImages(resp, CreatePinActivity.this.resultsListener());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pb.setVisibility(View.GONE);
                Utils.toast(CreatePinActivity.this, getString(R.string.server_error));
            }
        };
        // Type 8 searches GIFs; every other type reaching here searches images, first page only.
        if (type == 8)
            httpClient.searchGifs(query, handler);
        else
            httpClient.loadImages(query, 1, handler);
    }

    /**
     * Each call returns a new listener. Each parsed batch hides the progress bar, appends to
     * results and refreshes the list, and an empty batch also toasts nothing found.
     */
    private <T extends MediaItem> JsonParser.OnListParsedListener<T> resultsListener() {
        return new JsonParser.OnListParsedListener<T>() {
            @Override
            public void onDataParsed(List<T> data) {
                pb.setVisibility(View.GONE);
                results.addAll(data);
                rvResults.getAdapter().notifyDataSetChanged();
                if (data.isEmpty())
                    Utils.toast(CreatePinActivity.this, getString(R.string.nothing_found));
            }
        };
    }

    private void showResults(boolean show) {
        // The group list shows only while results are hidden and groups come from the list, not
        // from "bar".
        rvResults.setVisibility(show ? View.VISIBLE : View.GONE);
        lvGroups.setVisibility(!show && groupsAdapter != null ? View.VISIBLE : View.GONE);
    }

    private void showPreview(Object image, String title) {
        findViewById(R.id.preview).setVisibility(View.VISIBLE);
        // image is a url string or a File, and Glide loads either. A failed load shows the default
        // icon.
        Glide.with(this).load(image).error(R.drawable.ic_def_icon).into((ImageView) findViewById(R.id.ivPreview));
        ((TextView) findViewById(R.id.tvPreview)).setText(title);
    }

    private void pickImage() {
        // When this returns false nothing opens here. onRequestPermissionsResult with 44044 then
        // retries or closes the screen.
        if (PermissionChecker.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 44044) {
            // An empty result or a denial finishes the screen, since a gallery pin has nothing
            // else to publish.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickImage();
            else
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, such as results from the broadcast controller or helpers, are left
        // alone.
        if (requestCode != TAKE_PHOTO && requestCode != PICK_IMAGE)
            return;
        // Nothing taken or picked leaves nothing to publish.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish();
            return;
        }
        File image;
        if (requestCode == TAKE_PHOTO) {
            // Without an output file the camera hands back its picture in the "data" extra.
            image = new File(getCacheDir(), "pin_" + System.currentTimeMillis() + ".png");
            ImageUtils.saveImage((Bitmap) data.getExtras().get("data"), image);
        } else {
            // The gallery result is a content Uri, turned into a file path for upload.
            image = new File(ImageUtils.getPath(data.getData(), this));
        }
        content = image;
        showPreview(image, "");
    }

    /**
     * Pages through the followed groups; the list lets one group be chosen.
     */
    private void loadGroups(final int page) {
        // Falls back to user id -1 and an empty token when the prefs lack them.
        httpClient.getFollowedGroups(prefs.getLong("userId", -1), prefs.getString("token", ""), page, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resp = new String(responseBody);
                JsonParser.parseFollowedGroups(resp, new JsonParser.OnListParsedListener<Group>() {
                    @Override
                    public void onDataParsed(List<Group> data) {
                        groupsAdapter.addItems(data);
                    }
                });
                // Follows the page total, so with 3 pages it requests pages 2 and 3 in turn.
                if (page < JsonParser.getPagesTotal(resp))
                    loadGroups(page + 1);
            }
        });
    }

    /**
     * PublishGroupsAdapter keeps a single choice, so the chosen group replaces any earlier one.
     */
    public void addSelected(Group group) {
        groups.clear();
        groups.add(group);
    }

    public void removeSelected(Group group) {
        // Walks backwards so removing an entry does not skip the next one; every group with a
        // matching id is removed.
        for (int i = groups.size() - 1; i >= 0; i--)
            if (groups.get(i).getId() == group.getId())
                groups.remove(i);
    }

    public void proceed() {
        // Ignores taps while a publish is running.
        if (pending > 0)
            return;
        // The link is read at publish time, so whatever is typed last is used.
        if (type == 3)
            content = etSearch.getText().toString().trim();
        // A repin needs no new content, since it reuses the pin's resource.
        if (type != 4 && (content == null || content.toString().isEmpty())) {
            Utils.toast(this, getString(R.string.choose_pin_content));
            return;
        }
        if (groups.isEmpty()) {
            Utils.toast(this, getString(R.string.choose_pin_group));
            return;
        }
        Utils.hideKeyboard(this);
        // One count per target group. pinDone counts down, and the last call ends the publish.
        pending = groups.size();
        pb.setVisibility(View.VISIBLE);
        // A repin posts the publication's own resource again.
        if (type == 4) {
            createMessage(pin.getMessage().getResource().getId());
            return;
        }
        // Types 2 and 3 make a video or link resource; 0, 1, 8, 9 and any other value make an
        // image resource. The helper reports back through resourceCreated or resourceFailed on
        // this activity.
        WebResourceHelper helper = type == 2 || type == 3
                ? new VideoResourceHelper(this, httpClient) : new ImageResourceHelper(this, httpClient);
        helper.setResource(content);
        helper.createResource();
    }

    @Override
    public void resourceCreated(long resId) {
        createMessage(resId);
    }

    @Override
    public void resourceFailed(Throwable error) {
        stopPublishing();
    }

    private void stopPublishing() {
        // Resetting pending to 0 is what lets proceed run again.
        pending = 0;
        pb.setVisibility(View.GONE);
    }

    private void createMessage(long resId) {
        // One message carries the text and resource; every target group gets a pin of that same
        // message.
        httpClient.createMessage(prefs.getString("token", ""), resId, etText.getText().toString(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    long messageId = new JSONObject(new String(responseBody)).getLong("id");
                    // Loops over a copy, so a selection change while requests run does not alter
                    // this loop.
                    for (Group group : new ArrayList<>(groups))
                        createPin(messageId, group);
                } catch (JSONException e) {
                    // Without a message id no pin can be created, so the publish is reset.
                    stopPublishing();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(CreatePinActivity.this, getString(R.string.error_message));
                stopPublishing();
            }
        });
    }

    private void createPin(long messageId, final Group group) {
        httpClient.createPin(prefs.getString("token", ""), messageId, prefs.getLong("userId", -1), group.getId(), new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                final String pinJson = new String(responseBody);
                // Any single success is enough for pinDone to close the screen with RESULT_OK.
                published = true;
                if (!isBroadcast) {
                    pinCreated(pinJson, group);
                    return;
                }
                // Both outcomes go on to pinCreated, so a failed broadcast still counts the pin as
                // done.
                AsyncResponseHandler broadcastSet = new AsyncResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        pinCreated(pinJson, group);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        pinCreated(pinJson, group);
                    }
                };
                try {
                    // The broadcast is set by the new pin's id from the create response.
                    httpClient.setGroupBroadcast(prefs.getString("token", ""), group.getId(), new JSONObject(pinJson).getLong("id"), broadcastSet);
                } catch (JSONException e) {
                    pinCreated(pinJson, group);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(CreatePinActivity.this, getString(R.string.error_message));
                // A failed pin still counts down, so the remaining pins can finish the publish.
                pinDone();
            }
        });
    }

    private void pinCreated(String pinJson, Group group) {
        Publication pub = JsonParser.parsePublication(pinJson);
        // A response that does not parse skips the socket notice, but the pin still counts as
        // done.
        if (pub != null)
            new PinNotifier(pinJson, pub, group);
        pinDone();
    }

    private void pinDone() {
        // With 2 groups, pending starts at 2. The first call drops it to 1 and returns, and the
        // second reaches 0 and finishes. If no pin succeeded, the progress bar hides and the
        // screen stays open.
        if (--pending > 0)
            return;
        pb.setVisibility(View.GONE);
        if (published) {
            // A static flag other screens can read to know new content was posted.
            WebResourceHelper.contentUploaded = true;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Tells a group's socket about a new pin, as the group screens expect: at once on a connection
     * an open group screen holds, otherwise once its own connection has entered the group.
     */
    private class PinNotifier implements SocketEventListener {
        private final String pinJson;
        private final Publication pub;
        private final Group group;
        private final SocketNotifier notifier;

        PinNotifier(String pinJson, Publication pub, Group group) {
            this.pinJson = pinJson;
            this.pub = pub;
            this.group = group;
            // Registers this notifier as the socket listener for the group's id.
            notifier = new SocketNotifier(CreatePinActivity.this, group.getId(), this);
            // With no connection to reuse, sending waits for groupEntered on the new connection.
            if (notifier.isExistingConnection())
                send();
        }

        private void send() {
            // A broadcast pin is sent to the group as the broadcast first, then announced like any
            // pin.
            if (isBroadcast) {
                try {
                    notifier.sendBroadcast(new JSONObject(pinJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Content c = pub.getMessage().getResource();
            // A video goes out with its url, a resource of type 3 as a link notice, and anything
            // else as a plain pin.
            if (c.getType() == Content.VIDEO)
                notifier.notifyAboutPinVideo(pub, group, c.getUrl());
            else if (c.getType() == 3)
                notifier.notifyAboutPinLink(pub, group);
            else
                notifier.notifyAboutPin(pub, group);
        }

        // Socket callbacks come on the socket's thread; the main thread has set notifier by then.
        @Override
        public void groupEntered() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This connection was opened only for the notice, so it is closed right after
                    // sending.
                    send();
                    notifier.disconnect();
                }
            });
        }

        @Override
        public void errorOccurred(Throwable throwable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On error nothing is sent; the connection is just closed.
                    notifier.disconnect();
                }
            });
        }

        @Override
        public void messageReceived(List<ChatMessage> messages) {
        }

        @Override
        public void pinCreated() {
        }

        @Override
        public void pinReplyCreated() {
        }

        @Override
        public void adminMessageReceived(String message) {
        }
    }

    /**
     * Shown only for type 2, where results holds VideoItems from the YouTube loader.
     */
    private class VideosAdapter extends RecyclerView.Adapter<VideoHolder> {

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VideoHolder(getLayoutInflater().inflate(R.layout.row_video, parent, false), CreatePinActivity.this);
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            // The cast relies on results holding only VideoItems while this adapter is set.
            holder.onBind((VideoItem) results.get(position));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }
}
