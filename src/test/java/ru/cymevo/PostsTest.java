/*
 * Robolectric tests that drive the discussions section of MainActivity through its views and check
 * the result both on screen and through ApplicationPostApi. Each test first calls openDiscussions,
 * which fills main and posts and waits for the four seed posts. It then taps rows, tag chips, menu
 * items or the search field and polls with waitFor until the list, badge or server count changes.
 * setUp builds a StandIn and sets up a returning user; tearDown waits for background work, stops
 * it and forgets device and user, so state does not pass to the next test. Helpers such as list,
 * row and shownPosts read the views again on every call.
 */
package ru.cymevo;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import ru.cymevo.adapter.PostsAdapter;
import ru.cymevo.data.EntityComment;
import ru.cymevo.data.Post;
import ru.cymevo.fragment.PostsFragment;
import ru.cymevo.network.HttpClient;
import ru.cymevo.remote.server.api.ApplicationPostApi;
import ru.cymevo.utils.GlobalContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cymevo.StandIn.idle;
import static ru.cymevo.StandIn.waitFor;

/**
 * The discussions section from the bottom bar: the feed with its tags, search and unread marks, a
 * new discussion, likes, comments and sharing, played against the stand-in as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /**
     * Kept so tearDown can stop it and the failed-comment test can restore the server property
     * from its server's base URL.
     */
    private StandIn standIn;
    /**
     * main and posts stay null until openDiscussions runs, so every helper that touches them needs
     * that call first.
     */
    private MainActivity main;
    private PostsFragment posts;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // a returning user who has chosen the interests
        StandIn.returningUser("");
    }

    @After
    public void tearDown() throws Exception {
        // what the screens still load ends on this test's stand-in
        StandIn.waitForBackgroundWork();
        standIn.stop();
        // Forgetting device and user after the stop means the next setUp, and any signedInBefore
        // call, starts from nothing.
        StandIn.forgetDeviceAndUser();
    }

    /** Starts the app and taps "Обсуждения" in the bottom bar; the feed loads the four seed posts. */
    private void openDiscussions() throws Exception {
        // get() unwraps the started MainActivity from what StandIn.startMain returns.
        main = StandIn.startMain(null).get();
        // Index 1 is the second item of the bottom bar, the discussions tab.
        tab(1).performClick();
        idle();
        // The cast fails if a fragment of another type holds PostsFragment.NAME.
        posts = (PostsFragment) main.getSupportFragmentManager().findFragmentByTag(PostsFragment.NAME);
        // getPostsCount counts posts only, while the adapter's getCount also covers rows that are
        // not posts, so the wait is on 4 posts rather than 4 rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 4 == ((PostsAdapter) list().getAdapter()).getPostsCount();
            }
        });
    }

    /** The feed's list as it shows now (the feed makes it again when a screen over it closes, such as the sign-in). */
    private ListView list() {
        // Looked up on each call, so a caller never keeps a list view that the feed has replaced.
        return (ListView) posts.getView().findViewById(R.id.list);
    }

    private View tab(int position) {
        // getChildAt returns null for a position past the last tab, and the caller would then fail
        // with a NullPointerException.
        return ((ViewGroup) main.getBottomNavigationBar().findViewById(R.id.bottom_navigation_bar_item_container))
                .getChildAt(position);
    }

    private String unreadBadge() {
        TextView badge = (TextView) tab(1).findViewById(R.id.shifting_bottom_navigation_badge);
        // A hidden badge reads as "", so "" means no unread count is shown; a visible one gives
        // its text, for example "4".
        return View.VISIBLE == badge.getVisibility() ? badge.getText().toString() : "";
    }

    private static void layout(ListView listView) {
        // EXACTLY specs force a 1080 by 6000 size whatever the content. A ListView creates child
        // rows only during layout, so without this step row() would find no children.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 6000);
    }

    /** The shown row whose text view holds the item of that id (the adapters tag it so). */
    private static View row(ListView listView, long id) {
        // Laid out on every call so the children reflect the adapter's current data, not an older
        // pass.
        layout(listView);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View text = listView.getChildAt(i).findViewById(R.id.item_text);
            // Rows without item_text or without a tag yield null and are skipped.
            Object item = null != text ? text.getTag() : null;
            // Both Post and EntityComment ids are matched, so the same helper serves the feed and
            // the comments list. The first matching row wins.
            if ((item instanceof Post && ((Post) item).id == id) || (item instanceof EntityComment && ((EntityComment) item).id == id)) {
                return listView.getChildAt(i);
            }
        }
        // null when no shown row holds that id; openComments polls until this turns non-null.
        return null;
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** The post rows shown, by id. */
    private ArrayList<Long> shownPosts() {
        ArrayList<Long> ids = new ArrayList<Long>();
        PostsAdapter adapter = (PostsAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Disabled rows are not posts and are skipped, so the ids keep adapter order: newest
            // first, as the first test checks with post 4.
            if (adapter.isEnabled(i)) {
                ids.add(adapter.getPostItem(i).id);
            }
        }
        return ids;
    }

    /** Taps the first tag chip of the row. */
    private static void tapTag(View row) {
        TextView tagView = (TextView) row.findViewById(R.id.tag_view);
        // Assumes the tag text is a Spanned. Indexing [0] throws if the row has no ClickableSpan.
        Spanned chips = (Spanned) tagView.getText();
        // The span's onClick is called directly, with no touch event, the same as tapping the
        // chip.
        chips.getSpans(0, chips.length(), ClickableSpan.class)[0].onClick(tagView);
    }

    /** The sign-in screen the action asked for: the user signs in by VK. */
    private void signInWhenAsked() {
        idle();
        // performClick returns true only when the login button has a click listener. If no sign-in
        // screen is shown, findViewById gives null and this throws.
        assertTrue(main.findViewById(R.id.button_login_vk).performClick());
    }

    private String snackbar() {
        idle();
        TextView text = (TextView) main.findViewById(R.id.snackbar_text);
        // null when no snackbar is on screen.
        return null != text ? text.getText().toString() : null;
    }

    private static Post serverPost(long id) {
        // Called synchronously on the test thread; rc 0 is asserted as success before parseData is
        // cast.
        HttpClient.Result result = ApplicationPostApi.getPost(id);
        assertEquals(0, result.rc);
        return (Post) result.parseData;
    }

    /** Anna signed in by phone on an earlier run: actions need no sign-in screen. */
    private void signedInBefore() {
        StandIn.signedInBefore(4);
    }

    @Test
    public void theFeedShowsTheSeedPostsAndATagFiltersItUntilBack() throws Exception {
        openDiscussions();
        assertEquals("Обсуждения", main.getSupportActionBar().getTitle());
        // newest first, under their days
        assertEquals(Long.valueOf(4), shownPosts().get(0));
        assertEquals(4, shownPosts().size());
        View pizza = row(list(), 4);
        assertTrue(text(pizza, R.id.item_text).startsWith("Были вчера в пиццерии"));
        assertEquals("Аноним", text(pizza, R.id.item_title));
        assertEquals("Отзыв", text(pizza, R.id.tag_view));
        assertEquals("5", text(pizza, R.id.icon_like_count));
        assertEquals("1", text(pizza, R.id.icon_comments_count));
        assertEquals("1", text(pizza, R.id.icon_share_count));
        assertEquals("Анна Смирнова", text(row(list(), 1), R.id.item_title));
        assertEquals("", text(row(list(), 1), R.id.icon_share_count));
        // all four are new to this user
        assertEquals(View.VISIBLE, pizza.findViewById(R.id.selected).getVisibility());
        // The badge counts the unread posts: all four seed posts.
        assertEquals("4", unreadBadge());

        // Tapping post 3's tag chip narrows the feed to the one post carrying that tag.
        tapTag(row(list(), 3));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 1 == shownPosts().size();
            }
        });
        assertEquals(Long.valueOf(3), shownPosts().get(0));
        // The first Back only clears the tag filter and brings all four posts back.
        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 4 == shownPosts().size();
            }
        });
        // the section stays open; a second Back leaves
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theActiveTagTappedAgainClearsTheFilterTheSearchFindsAnAuthorAndAnOpenedPostIsRead() throws Exception {
        openDiscussions();
        // Post 2's chip sets the filter, and the same chip tapped again at 208 clears it.
        tapTag(row(list(), 2));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 1 == shownPosts().size();
            }
        });
        tapTag(row(list(), 2));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 4 == shownPosts().size();
            }
        });

        // the search finds the author's posts
        ((TextView) posts.getView().findViewById(R.id.search_edit)).setText("смирнова");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 1 == shownPosts().size();
            }
        });
        assertEquals(Long.valueOf(1), shownPosts().get(0));
        ((TextView) posts.getView().findViewById(R.id.search_edit)).setText("");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 4 == shownPosts().size();
            }
        });

        // the opened post is read: its mark goes and the badge counts one less
        row(list(), 3).findViewById(R.id.item_text).performClick();
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("CommentsFragment"));
        assertEquals("3", unreadBadge());
        main.onBackPressed();
        idle();
        // After Back only the opened post loses its mark; post 2 keeps it.
        assertEquals(View.GONE, row(list(), 3).findViewById(R.id.selected).getVisibility());
        assertEquals(View.VISIBLE, row(list(), 2).findViewById(R.id.selected).getVisibility());
    }

    @Test
    public void theSearchGoesPastAPostWithoutAnAuthorName() throws Exception {
        openDiscussions();
        ((Post) row(list(), 1).findViewById(R.id.item_text).getTag()).authorName = null;
        ((TextView) posts.getView().findViewById(R.id.search_edit)).setText("пицц");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 1 == shownPosts().size();
            }
        });
        assertEquals(Long.valueOf(4), shownPosts().get(0));
    }

    @Test
    public void aSignedInUserStartsADiscussionAndAnEmptyOneIsNotSent() throws Exception {
        openDiscussions();
        // clickMenuItem returns true when the menu handled the item. For a user who has not signed
        // in, adding a post first opens the sign-in screen.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        signInWhenAsked();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != main.getSupportFragmentManager().findFragmentByTag("AddPostFragment");
            }
        });
        idle();
        assertEquals("Новое обсуждение", main.getSupportActionBar().getTitle());
        final View form = main.getSupportFragmentManager().findFragmentByTag("AddPostFragment").getView();

        // nothing written: nothing is sent and the form stays
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        idle();
        assertEquals(View.GONE, form.findViewById(android.R.id.progress).getVisibility());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AddPostFragment"));

        ((TextView) form.findViewById(R.id.add_talk_text)).setText("Где купить саженцы яблонь?");
        // a tag from the list the tag field opens
        ListPopupWindow tags = (ListPopupWindow) form.findViewById(R.id.add_talk_tags).getTag();
        tags.show();
        assertEquals(4, tags.getListView().getAdapter().getCount());
        assertEquals("Вопрос", tags.getListView().getAdapter().getItem(0).toString());
        // Item 0 is the "Вопрос" tag, the one later checked on the new post's row.
        tags.performItemClick(0);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ok));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null == main.getSupportFragmentManager().findFragmentByTag("AddPostFragment");
            }
        });
        assertEquals("Спасибо! Ваша запись отправлена", snackbar());
        assertEquals("Обсуждения", main.getSupportActionBar().getTitle());

        // pulled down, the feed shows it first
        posts.onRefresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 5 == shownPosts().size();
            }
        });
        // The first shown id is the newest post, the one just sent, so its tag holds the Post that
        // was created.
        Post post = (Post) row(list(), shownPosts().get(0)).findViewById(R.id.item_text).getTag();
        assertEquals("Где купить саженцы яблонь?", post.postText);
        assertEquals("Вопрос", text(row(list(), post.id), R.id.tag_view));
        // The server stores the post under GlobalContext.getUserId(), the user who signed in at
        // 258.
        assertEquals(GlobalContext.getUserId(), serverPost(post.id).userId);
    }

    @Test
    public void aLikeTogglesThePostsAndTheCommentsCount() throws Exception {
        openDiscussions();
        // Liking post 4 asks for sign-in first; after sign-in the count goes from 5 to 6.
        row(list(), 4).findViewById(R.id.icon_like_count).performClick();
        signInWhenAsked();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The null check covers the moment the sign-in screen is over the feed, before the
                // feed view exists again.
                return null != posts.getView() && "6".equals(text(row(list(), 4), R.id.icon_like_count));
            }
        });
        assertEquals(6, serverPost(4).likeCount);
        // the next tap, a moment later, takes it back
        Thread.sleep(1100);
        row(list(), 4).findViewById(R.id.icon_like_count).performClick();
        // pulled down at once: the reloaded list keeps the new count
        posts.onRefresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "5".equals(text(row(list(), 4), R.id.icon_like_count));
            }
        });
        assertEquals(5, serverPost(4).likeCount);

        // Opens post 4 and waits until comment 5 is shown.
        final ListView comments = openComments(4, 5);
        // A comment with no likes shows an empty count, and one tap makes it "1".
        assertEquals("", text(row(comments, 5), R.id.icon_like_count));
        row(comments, 5).findViewById(R.id.icon_like_count).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(text(row(comments, 5), R.id.icon_like_count));
            }
        });
    }

    @Test
    public void aSecondLikeTapWithinASecondIsIgnored() throws Exception {
        // Already signed in, so the like goes out with no sign-in screen between.
        signedInBefore();
        openDiscussions();
        row(list(), 1).findViewById(R.id.icon_like_count).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "4".equals(text(row(list(), 1), R.id.icon_like_count));
            }
        });
        row(list(), 1).findViewById(R.id.icon_like_count).performClick();
        // idle, a 300 ms sleep and idle again give any second request time to finish. The count
        // must stay 4 on screen and on the server.
        idle();
        Thread.sleep(300);
        idle();
        assertEquals("4", text(row(list(), 1), R.id.icon_like_count));
        assertEquals(4, serverPost(1).likeCount);
    }

    /** The comments screen of the post, once its comments are shown. */
    private ListView openComments(long postId, final long commentId) throws Exception {
        // Tapping the post text opens CommentsFragment.
        row(list(), postId).findViewById(R.id.item_text).performClick();
        idle();
        // The lookup follows idle(); if the fragment were not yet added, getView would be called
        // on null.
        final ListView comments = (ListView) main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView()
                .findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != row(comments, commentId);
            }
        });
        return comments;
    }

    @Test
    public void aCommentIsSentListedAndCountedAndAnEmptyOneIsNot() throws Exception {
        openDiscussions();
        ListView comments = openComments(2, 3);
        assertEquals("Комментарии", main.getSupportActionBar().getTitle());
        View screen = main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView();
        // the post heads its comments
        View header = comments.getChildAt(0);
        assertTrue(text(header, R.id.item_text).startsWith("Во дворе дома"));
        assertEquals("1", text(header, R.id.icon_comments_count));
        assertEquals("Ольга Петрова", text(row(comments, 3), R.id.item_title));

        // nothing written: nothing is sent, no sign-in is asked
        screen.findViewById(R.id.icon_sent).performClick();
        idle();
        // No login button on screen means the empty send asked for no sign-in.
        assertNull(main.findViewById(R.id.button_login_vk));

        ((TextView) screen.findViewById(R.id.add_comment)).setText("Теперь и горка есть");
        screen.findViewById(R.id.icon_sent).performClick();
        // signing in brings back the screen that asked; the comment goes on and is listed there
        signInWhenAsked();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits on the server's count, from 1 to 2, before checking the screen.
                return 2 == serverPost(2).commentsCount;
            }
        });
        comments = (ListView) main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView()
                .findViewById(R.id.list);
        final ListView listed = comments;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 3 == listed.getAdapter().getCount();
            }
        });
        // Layout is needed before getChildAt: header at 0, comment 3 at 1, the new comment at 2.
        layout(comments);
        assertEquals("Теперь и горка есть", text(comments.getChildAt(2), R.id.item_text));
        assertEquals("2", text(comments.getChildAt(0), R.id.icon_comments_count));
        main.onBackPressed();
        idle();
        assertEquals("Обсуждения", main.getSupportActionBar().getTitle());

        // signed in, the next one is listed at once
        comments = openComments(2, 3);
        screen = main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView();
        ((TextView) screen.findViewById(R.id.add_comment)).setText("И лавочки");
        screen.findViewById(R.id.icon_sent).performClick();
        final ListView shown = comments;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Laid out inside the poll so getChildAt(0) shows the header's current count.
                layout(shown);
                return 4 == shown.getAdapter().getCount()
                        && "3".equals(text(shown.getChildAt(0), R.id.icon_comments_count));
            }
        });
        assertEquals("И лавочки", text(comments.getChildAt(3), R.id.item_text));
        // A successful send empties the input field.
        assertEquals("", ((TextView) screen.findViewById(R.id.add_comment)).getText().toString());
    }

    @Test
    public void aReplyNamesItsAuthorAndAFailedCommentIsGivenBack() throws Exception {
        signedInBefore();
        openDiscussions();
        final ListView comments = openComments(2, 3);
        final View screen = main.getSupportFragmentManager().findFragmentByTag("CommentsFragment").getView();

        // Reply puts the author's name in the hint, and the sent text gets "@", the name and a
        // space in front.
        row(comments, 3).findViewById(R.id.reply).performClick();
        TextInputLayout box = (TextInputLayout) screen.findViewById(R.id.add_comment_container);
        assertEquals("Ольга Петрова", box.getHint().toString());
        ((TextView) screen.findViewById(R.id.add_comment)).setText("Спасибо, передам");
        screen.findViewById(R.id.icon_sent).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return 3 == comments.getAdapter().getCount();
            }
        });
        layout(comments);
        assertEquals("@Ольга Петрова Спасибо, передам", text(comments.getChildAt(2), R.id.item_text));

        // without the server the text comes back with the error
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        ((TextView) screen.findViewById(R.id.add_comment)).setText("Ещё бы качели");
        screen.findViewById(R.id.icon_sent).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Ещё бы качели".equals(((TextView) screen.findViewById(R.id.add_comment)).getText().toString());
            }
        });
        assertEquals("Не удалось отправить комментарий", snackbar());
        assertEquals(3, comments.getAdapter().getCount());
        // Restores StandIn's base URL for the rest of the run and for tearDown.
        System.setProperty(HttpClient.SERVER_PROPERTY, standIn.server.getBaseUrl());
    }

    @Test
    public void sharingAPostOpensTheChooserAndCountsTheShare() throws Exception {
        openDiscussions();
        // Activities started earlier are cleared, so the next one peeked is the chooser.
        shadowOf(main).clearNextStartedActivities();
        row(list(), 3).findViewById(R.id.icon_share_count).performClick();
        signInWhenAsked();
        // Sharing asks for sign-in, then the row's share count must read "5", as on the server.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != posts.getView() && "5".equals(text(row(list(), 3), R.id.icon_share_count));
            }
        });
        assertEquals(5, serverPost(3).sharedCount);
        // the count may show before the chooser opens: the row is counted on the worker thread
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivityForResult() != null;
            }
        });
        // The chooser must carry ACTION_CHOOSER and request code 2045, and wrap an ACTION_SEND
        // intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(2045, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the post text, contains its tag and ends with the shared
        // link for post 3.
        assertTrue(text, text.startsWith("Нашла ключи с брелоком-совой"));
        assertTrue(text, text.contains("Находки"));
        assertTrue(text, text.endsWith("/applications_posts/shared/3?appid=201"));
    }
}
