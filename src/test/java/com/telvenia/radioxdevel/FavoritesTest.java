/*
 * Drives the favorites flow against the stub station server. It waits for autoplay to look up the
 * song on air, taps the heart, and checks three things: the heart's drawable, the application's
 * in-memory favorites, and what the private loadFavoriteSongs, called by reflection, reads back
 * from preferences. It then opens the account tab, swipes the first Favorites row left, and checks
 * that the list and the stored copy are empty and that Undo is offered. Tapping Undo must bring
 * both back. The static helpers read the snackbar action and the first row from the activity's
 * views, and they synthesize the swipe.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;


/** The heart saves the song on air; Favorites lists it, kept in preferences; swipe removes it, Undo restores it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTest {

    @Test
    public void heartSavesTheSongFavoritesListsItSwipeRemovesAndUndoRestores() throws Exception {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = launchMain();
        View play = playFragment(main).getView();
        // autoplay (on by default) starts the live channel
        assertTrue("song looked up", waitUntil(() -> PlayFragment.currentSong != null
                && Boolean.TRUE.equals(PlayFragment.currentSong.success), 20000));
        // Kept so that every later check compares against this one Song, even if
        // PlayFragment.currentSong moves on to the next track.
        Song song = PlayFragment.currentSong;

        ImageView heart = play.findViewById(R.id.play_heart_button);
        heart.performClick();
        // getCreatedFromResId reports which resource the heart's drawable was built from, so this
        // proves the button switched to its filled state.
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(Collections.singletonList(song), RadioTelveniaApplication.getFavoriteSongs());
        // kept across restarts: what the application loads from the preferences at its start
        Method load = RadioTelveniaApplication.class.getDeclaredMethod("loadFavoriteSongs");
        // setAccessible lets the test call the method whatever its declared access is.
        load.setAccessible(true);
        // Invoking the loader reads the stored list afresh, so equality here shows the song
        // reached preferences and not only the in-memory list.
        assertEquals(Collections.singletonList(song), load.invoke(app));

        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.accountTab).select();
        assertTrue("listed in Favorites", waitUntil(() -> song.title.equals(firstRowTitle(main)), 3000));

        // the heart's snackbar leaves first, as it does before a person gets here: the snackbar
        // manager holds a snackbar queued behind another only weakly, and a GC can drop it
        assertTrue(waitUntil(() -> main.findViewById(com.google.android.material.R.id.snackbar_text) == null, 5000));
        RecyclerView list = main.findViewById(R.id.favorite_list_recycler_view);
        // Child 0 exists here because the earlier wait saw a first row with the song's title.
        swipeLeft(list, list.getChildAt(0));
        assertTrue("swipe removes, Undo offered", waitUntil(() -> RadioTelveniaApplication.getFavoriteSongs().isEmpty()
                && undo(main) != null, 5000));
        assertTrue(waitUntil(() -> firstRowTitle(main) == null, 3000));
        // Already empty before Undo, so the removal is written to preferences at the moment of the
        // swipe.
        assertEquals(Collections.emptyList(), load.invoke(app));

        undo(main).performClick();
        assertTrue("Undo restores", waitUntil(() -> song.title.equals(firstRowTitle(main)), 3000));
        assertEquals(Collections.singletonList(song), load.invoke(app));
    }

    private static View undo(MainActivity main) {
        TextView action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        // Only an action whose text is the Undo label counts, so any other snackbar's action is
        // returned as null.
        return action != null && action.getText().toString().equals(main.getString(R.string.undo_snack_msg)) ? action : null;
    }

    private static String firstRowTitle(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.favorite_list_recycler_view);
        // Null both when the list is not in the view tree and when it has no rows; the wait after
        // the swipe relies on the second case.
        View row = list == null ? null : list.getChildAt(0);
        return row == null ? null : ((TextView) row.findViewById(R.id.song_title)).getText().toString();
    }

    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Events go to the list, so y is in the list's coordinates: the row's top plus half its
        // height.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each move steps 9% of the row width left every 10 ms. For a 1000 px row the finger goes
        // 900, 810, … 0, then lifts at 0 at t+110.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.09f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - row.getWidth() * 0.9f, y, 0));
    }
}
