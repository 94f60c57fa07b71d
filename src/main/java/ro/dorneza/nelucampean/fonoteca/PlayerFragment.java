/*
 * Drives the audio player screen by wiring its controls and playlist to a PlayerService that the
 * host hands in through setPlayerService. Button, seek-bar, list and dialog handlers call into
 * that service. The service-facing methods (setPlayState, setSeekBarProgress, updateTimerLabel,
 * showCasting, updateTimeLabel) push playback state back into the views. The list adapter is built
 * on the statically imported playList, so the fragment and the service work on one list, and
 * Settings holds the cursor, jump sizes, sleep minutes and playback speed. Settings is created in
 * onActivityCreated, so onStart and every settings-reading method rely on that having run first.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import static ro.dorneza.nelucampean.fonoteca.PlayerService.playList;

public class PlayerFragment extends Fragment {
    /**
     * Renders the shared playList. Every path that changes the list or the play state calls
     * notifyDataSetChanged on it so the rows redraw.
     */
    PlayListAdapter adapter;
    ImageView button_player_play_pause, button_player_rev,  button_player_ff,  button_player_stop,button_player_next,button_player_previous;
    ImageView imageViewPlayerSleepTimer,imageViewjumpToTime, imageViewPlaybackSpeed;
    TextView textViewPlayerTime, textViewPlaySpeed, textViewCast, textViewPlayerSleepTime;
    ListView playListView;
    LinearLayout layoutSleepTimer,layoutPlaySpeed;
    /**
     * One dialog instance is reused by every dialogJumpToTime call, and setPlayState closes it
     * when playback stops.
     */
    Dialog dialogJumpToTime;

    /**
     * playerService and serviceBound are only set together, in setPlayerService; serviceBound is
     * false exactly when playerService is null.
     */
    public PlayerService playerService;
    public boolean serviceBound;
    SeekBar seekBar;

    MainActivity mainActivity;
    Settings settings;

    private MediaRouteButton mMediaRouteButton;
    /**
     * This Handler binds to the looper of the thread that constructs the fragment; updateTimeLabel
     * posts its text changes through it so they run there rather than on the caller's thread.
     */
    private final Handler handler = new Handler();
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery, not here.
        View rootView = layoutInflater.inflate(R.layout.activity_player, container, false);
        seekBar = rootView.findViewById(R.id.seekBar);

        button_player_rev =rootView.findViewById(R.id.button_player_rew);
        button_player_next =rootView.findViewById(R.id.button_player_next);
        button_player_previous =rootView.findViewById(R.id.button_player_previous);
        button_player_play_pause =rootView.findViewById(R.id.button_player_play_pause);
        button_player_stop =rootView.findViewById(R.id.button_player_stop);
        button_player_ff =rootView.findViewById(R.id.button_player_ff);
        imageViewPlayerSleepTimer =rootView.findViewById(R.id.imageViewPlayerSleepTimer);
        textViewPlayerSleepTime=rootView.findViewById(R.id.textViewPlayerSleepTime);
        textViewPlayerTime=rootView.findViewById(R.id.textViewPlayerTime);
        textViewPlaySpeed=rootView.findViewById(R.id.textViewPlaySpeed);
        textViewCast=rootView.findViewById(R.id.textViewCast);
        layoutSleepTimer =rootView.findViewById(R.id.layoutSleepTimer);
        layoutPlaySpeed=rootView.findViewById(R.id.layoutPlaySpeed);

        layoutSleepTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the sleep countdown and is ignored while no service is bound; a
                // long press opens the duration picker instead.
                if(!serviceBound) return;

                if(playerService.timerRunning){
                    playerService.countdownTimerStop();
                }
                else{
                    playerService.countdownTimerStart();
                }
            }
        });
        layoutSleepTimer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialogSleepTimer();
                return true;
            }
        });
        imageViewjumpToTime =rootView.findViewById(R.id.jumpToTime);

        imageViewjumpToTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogJumpToTime();
            }
        });
        layoutPlaySpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialogPlaySpeed();
            }
        });
        playListView=rootView.findViewById(R.id.playListView);
        // The adapter holds the same list object the service uses, so changes from either side
        // appear after notifyDataSetChanged.
        adapter=new PlayListAdapter(getActivity(),R.layout.list_player, playList);

        playListView.setAdapter(adapter);
        // With no playlist entries the list shows this placeholder view instead of rows.
        playListView.setEmptyView(rootView.findViewById(R.id.list_player_empty));



        playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row index is used directly as the service's playlist index, which
                // works because the adapter shows playList in its own order.
                playerService.playSelected(i);
            }
        });
        playListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                dialogOptiuniPlaylist(i);
                return true;
            }
        });
        button_player_play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playerService.togglePlayPause();
            }
        });

        button_player_ff.setOnTouchListener(new View.OnTouchListener() {
            // One handler for the whole gesture, so the ACTION_UP removes the repeat that the
            // ACTION_DOWN posted. A new Runnable is built for every touch event.
            final Handler handler =new Handler();

            @Override
            public boolean onTouch(View v, final MotionEvent motionEvent) {
                final long delay=900;
                final Runnable r=new Runnable() {

                    @Override
                    public void run() {
                        // The repeat seeks by the continuous-jump setting and posts itself again
                        // every 900 ms, until the release removes it.
                        if(motionEvent.getAction()== MotionEvent .ACTION_UP){
                                handler.removeCallbacks(this);
                        }
                        else {
                            int millis = (settings.getContinuousJump() * 1000);
                            playerService.seek(millis);
                            handler.postDelayed(this, delay);
                        }

                    }
                };

                // A release within 400 ms of the press counts as a tap and seeks by the click
                // jump, e.g. a click jump of 10 gives 10000 ms. The repeat only starts 900 ms
                // after the press, so a release between 400 and 900 ms seeks nothing at all.
                if(motionEvent.getAction()==MotionEvent.ACTION_UP && (motionEvent.getEventTime()-motionEvent.getDownTime())<400){
                    int milis=settings.getClickJump()*1000;
                    playerService.seek(milis);

                }
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    handler.postDelayed(r,delay);
                }
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    // Each touch event builds a fresh Runnable, so the one posted by ACTION_DOWN
                    // cannot be matched by reference; clearing every callback and message on this
                    // listener's own handler is what stops the repeat.
                    handler.removeCallbacksAndMessages(null);
                }
                return true;
            }
        });
        button_player_rev.setOnTouchListener(new View.OnTouchListener() {
            final Handler handler =new Handler();

            @Override
            public boolean onTouch(View v, final MotionEvent motionEvent) {
                // This mirrors the fast-forward listener with negated offsets: a quick tap goes
                // back by the click jump, and holding repeats the continuous jump backwards every
                // 900 ms until the release.
                final long delay=900;
                final Runnable r=new Runnable() {

                    @Override
                    public void run() {
                        if(motionEvent.getAction()== MotionEvent .ACTION_UP){
                            handler.removeCallbacks(this);
                        }
                        else {
                            int millis = (settings.getContinuousJump() * 1000);
                            playerService.seek(-millis);
                            handler.postDelayed(this, delay);
                        }

                    }
                };

                // As with fast-forward, a release under 400 ms is a tap; a click jump of 15 seeks
                // by -15000 ms here.
                if(motionEvent.getAction()==MotionEvent.ACTION_UP && (motionEvent.getEventTime()-motionEvent.getDownTime())<400) {
                    int milis=settings.getClickJump()*1000;
                    playerService.seek(-milis);
                }
                if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
                    handler.postDelayed(r,delay);
                }
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    handler.removeCallbacksAndMessages(null);
                }
                return true;
            }
        });

        button_player_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first, then the service's notification is removed.
                playerService.stop();
                playerService.stopNotification();
            }
        });

        button_player_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.nextPiesa();
            }
        });

        button_player_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerService.previousPiesa();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags have b set; setSeekBarProgress updates the bar from code with b
                // false, so service-driven progress never loops back into another seek.
                if(b){
                    playerService.seekToPercent(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Created once, so setPlayState can safely test isShowing even before the jump dialog has
        // ever been filled.
        dialogJumpToTime=new Dialog(getActivity());

        return rootView;
    }
    /**
     * The speed is stored in tenths, e.g. 15 becomes "1.5". Locale.US keeps a period as the
     * decimal separator whatever the device locale.
     */
    void setPlaySpeedLabel(int speed){
        String q=String.format(Locale.US,"%.1f",speed/10f);
        textViewPlaySpeed.setText(q);
        layoutPlaySpeed.setContentDescription("Viteză redare: "+q);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("config changed",playerService.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play/pause icon is refreshed only when a service is bound, while the speed label is
        // read from settings, which onActivityCreated set up earlier in the lifecycle.
        if(serviceBound)
            setPlayState(playerService.isPlaying());
        setPlaySpeedLabel(settings.getPlaybackSpeed());
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity= (MainActivity) getActivity();
        // toggleTimerColor(false) reads the sleep minutes from settings, so it has to come after
        // settings is assigned.
        settings= new Settings(MainActivity.context);
        toggleTimerColor(false);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both branches refresh the adapter so rows reflect the new state. Stopping also closes the
     * jump dialog and resets the seek bar to 0 and the time label to its stopped text.
     */
    public void setPlayState(boolean isPlay){
        if(isPlay){
            button_player_play_pause.setImageResource(R.drawable.ic_action_pause);
            button_player_play_pause.setContentDescription("Pauză");
            adapter.notifyDataSetChanged();
        }
        else{
            if(dialogJumpToTime.isShowing())dialogJumpToTime.dismiss();
            button_player_play_pause.setImageResource(R.drawable.ic_action_play);
            button_player_play_pause.setContentDescription("Redare");
            seekBar.setProgress(0);
            textViewPlayerTime.setText(R.string.timp_stop);

            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Unlike setPlayState(false), this only swaps the icon and description and leaves the seek
     * bar, time label and dialog as they are.
     */
    public void setPauseState(){
        button_player_play_pause.setImageResource(R.drawable.ic_action_play);
        button_player_play_pause.setContentDescription("Redare");
    }
    public void setSeekBarProgress(int pro){

        // Returns early when the service reports progress before onCreateView has found the bar.
        // Otherwise the same value goes to the bar, the current row's progress bar and the time
        // label.
        if(seekBar==null) return;
        seekBar.setProgress(pro);
        updatePlaylistItemProgres(pro);
        updateTimeLabel();
    }
    public void setSeekBarSecondaryProgress(int pro){

        if(seekBar==null) return;
        seekBar.setSecondaryProgress(pro);
    }
    public void setPlayerService(PlayerService service){
        if(service!=null) {
            playerService = service;
            serviceBound = true;
        }
        else{
            playerService=null;
            serviceBound=false;
        }
    }
    public void updatePlaylistItemProgres(int progres){
        int pos=settings.getPlaylistCursor();
        // Only the visible rows exist as child views
        View  item =playListView.getChildAt(pos-playListView.getFirstVisiblePosition());
        // getChildAt returns null for an index outside the visible children. For example, cursor
        // 12 with first visible row 9 gives child 3, while cursor 2 gives -7 and the method
        // returns without drawing.
        if(item==null) return;
        ProgressBar progressBar = item.findViewById(R.id.progressBarPlaylist);
        progressBar.setProgress(progres);
        progressBar.invalidate();
    }

    public void dialogJumpToTime(){

        if(!serviceBound)return;

        // Nothing is shown without a bound service and a current item, since both the prefilled
        // time and the bounds come from that item.
        PlaylistItem playlistItem= playerService.getCurrentPlaylistItem();
        if (playlistItem == null) return;
        // The progress is in milliseconds, so secundeProgres holds whole seconds. For example,
        // 3725000 ms gives secundeProgres = 3725, minut = 62 and secund = 5.
        final int secundeProgres=playlistItem.getProgress()/1000;
        final int minut=secundeProgres/60;
        final int secund=secundeProgres%60;
        // The duration is in seconds, counted in whole minutes, e.g. 3725 s gives 62. This value
        // bounds both the input filter and the check on OK.
        final int minutes = (playlistItem.getDuration()/60);
        Log.d("minutes",""+minutes);
        ArrayList minute= new ArrayList();
        for (int i=0;i<minutes+1;i++) minute.add(""+i);
        final ArrayList secunde= new ArrayList();
        for (int i=0;i<60;i++) secunde.add(""+i);

        final ArrayAdapter<String>  spinnerArrayAdapterMinut=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, minute);
        final ArrayAdapter<String> spinnerArrayAdapterSecunda = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,secunde);

        dialogJumpToTime.setContentView(R.layout.dialog_jump_time);
        final EditText jumpMinut=dialogJumpToTime.findViewById(R.id.spinnerJumpMinut);
        // The minute field's upper bound is the track length in whole minutes, and the seconds
        // field allows 0 to 59. The OK handler checks the same bounds again through
        // validateTimeString.
        jumpMinut.setFilters(new InputFilter[]{ new InputFilterMinMax(0,minutes)});
        final EditText jumpSecunda=dialogJumpToTime.findViewById(R.id.spinnerJumpSecunda);
        final Button buttonJumpOk=dialogJumpToTime.findViewById(R.id.buttonJumpOk);
        jumpSecunda.setFilters(new InputFilter[]{ new InputFilterMinMax(0,59)});
        jumpMinut.setText(""+minut);
        jumpSecunda.setText(""+secund);
        // When a field gains focus its cursor moves to the end of the prefilled number, so typing
        // continues after it.
        jumpMinut.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    jumpMinut.setSelection(jumpMinut.getText().length());

                }
            }
        });
        jumpSecunda.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    jumpSecunda.setSelection(jumpSecunda.getText().length());
                }
            }
        });
        // Pressing Done on the keyboard in the seconds field runs the OK button's handler, so the
        // same validation and jump apply.
        jumpSecunda.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    buttonJumpOk.callOnClick();
                    handled=true;
                }
                return handled;
            }
        });

        TextView textViewJumpTimpActual = dialogJumpToTime.findViewById(R.id.textViewJumpTimpActual);
        TextView textViewJumpPiesa=dialogJumpToTime.findViewById(R.id.textViewJumpPiesa);

        textViewJumpPiesa.setText(playlistItem.getTitlu());
        textViewJumpTimpActual.setText(String.format(getString(R.string.total_time),Settings.getTimeString(playlistItem.getDuration())));


        buttonJumpOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty fields count as 0, so a blank minute field with 30 seconds jumps to 0:30.
                // With minutes = 62, entering 12 and 5 jumps to 725 s, while 63 returns -3 and
                // shows the error toast. The dialog closes in both cases.
                int minut = validateTimeString(minutes, jumpMinut.getText().toString());
                int secunda = validateTimeString(59,jumpSecunda.getText().toString());
                if (minut > -1 && secunda > -1) {
                    playerService.jumpToTime((minut * 60) + secunda);
                    // The item's progress is in milliseconds, matching the division by 1000 when
                    // the dialog opens and in updateTimeLabel, so 725 s is stored as 725000.
                    playlistItem.setProgress(((minut * 60) + secunda)*1000);
                } else {
                    Toast.makeText(getActivity(), "Timpul introdus nu este corect", Toast.LENGTH_LONG).show();
                }
                dialogJumpToTime.dismiss();

            }

        });
        Button buttonJumpCancel=dialogJumpToTime.findViewById(R.id.buttonJumpCancel);
        buttonJumpCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogJumpToTime.dismiss();
            }
        });

        // Full-width, content-height attributes are copied from the window and applied right after
        // show().
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.copyFrom(dialogJumpToTime.getWindow().getAttributes());
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialogJumpToTime.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once the dialog is visible the soft keyboard is requested for the minute field,
                // so the time can be typed straight away.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(jumpMinut, 0);
            }
        });
        dialogJumpToTime.show();
        dialogJumpToTime.getWindow().setAttributes(localLayoutParams);
    }
    /**
     * Returns the parsed value when it lies in 0..max, 0 for an empty string, -2 when parsing
     * fails and -3 when out of range. Callers test only for a negative result.
     */
    private int validateTimeString(int max, String time){
        if(time.length()==0){
            return 0;
        }
        int temp=0;
        try{
            temp=Integer.parseInt(time);
        }
        catch(Exception e){
            return -2;
        }
        if(temp>=0 && temp<=max) return temp;
        else return -3;
    }
    public void dialogSleepTimer(){
        if(!serviceBound) return;

        // The two resource arrays run in parallel: entries of sleep_d are the labels shown, and
        // the entry at the same index in sleep_v is the minute value parsed on click.
        String [] values= getResources().getStringArray(R.array.sleep_d);
        final String[] vals=getResources().getStringArray(R.array.sleep_v);
        final Dialog dialog=new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_sleep_timer);
        Button button=dialog.findViewById(R.id.buttonSleepTimerAnuleaza);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView=dialog.findViewById(R.id.listViewSleepTimer);
        final CheckBox checkBoxSleepTimer=dialog.findViewById(R.id.checkboxSleepTimer);
        ArrayAdapter<String> sleepTimerAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,values);
        listView.setAdapter(sleepTimerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer mins= Integer.valueOf(vals[position]);
                // When checked, the chosen minutes become the stored sleep setting and the timer
                // starts through the no-argument overload. When unchecked, the minutes go straight
                // to the service and the stored setting is left unchanged.
                if(checkBoxSleepTimer.isChecked() ){
                    settings.setSleepMinutes(mins);
                    playerService.countdownTimerStart();

                }
                else{
                    playerService.countdownTimerStart(mins);
                }
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.copyFrom(dialog.getWindow().getAttributes());
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(localLayoutParams);
    }

    /**
     * Follows the sleep-timer dialog's structure and view ids, with speed_desc labels paired by
     * index to speed_vals values.
     */
    public void dialogPlaySpeed(){
        if(!serviceBound) return;

        String [] values= getResources().getStringArray(R.array.speed_desc);
        final String[] vals=getResources().getStringArray(R.array.speed_vals);
        final Dialog dialog=new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_play_speed);
        Button button=dialog.findViewById(R.id.buttonSleepTimerAnuleaza);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView=dialog.findViewById(R.id.listViewSleepTimer);
        ArrayAdapter<String> speedAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,values);
        listView.setAdapter(speedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is in tenths, like setPlaySpeedLabel expects. It is saved first, then
                // applied to the service, then shown on the label, so the next onStart shows the
                // same speed.
                int speed= Integer.parseInt(vals[position]);
                settings.setPlaybackSpeed(speed);
                playerService.setPlaybackSpeed(speed);
                setPlaySpeedLabel(speed);
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.copyFrom(dialog.getWindow().getAttributes());
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(localLayoutParams);
    }

    public void dialogOptiuniPlaylist(final int position){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Option indexes map to cases 0 to 4 below: download, remove this entry, keep only this
        // entry, shuffle, clear all. Any other index only closes the dialog.
        builder .setTitle("Optiuni")
                .setItems(R.array.play_long_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
// The 'which' argument contains the index position
// of the selected item
                        switch (which){
                            case 0:
                                // The entry is resolved to its cached Piesa by id; a cache miss
                                // does nothing, and an already downloaded file only shows a toast.
                                Piesa piesa=mainActivity.getPiesaFromCache(playList.get(position).getIdPiesa());
                                if(piesa!=null){
                                    if(piesa.isDownloaded()){
                                        Toast.makeText(MainActivity.context, "Fișierul respectiv este deja descărcat", Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                            mainActivity.downloadFile(piesa);
                                    }
                                }
                                break;
                            case 1:
                                // Removal goes through mainActivity. Afterwards both the adapter
                                // and the visible rows are refreshed so per-row progress bars
                                // redraw.
                                mainActivity.removePiesaFromPlaylist(position);
                                adapter.notifyDataSetChanged();
                                playListView.invalidateViews();
                                break;
                            case 2:
                                // The entry is captured before the list is cleared. After
                                // mainActivity clears its copy, the entry is re-added and written
                                // through the DAO. The cursor is set to 0 because it is now the
                                // only item.
                                PlaylistItem playItem = playList.get(position);
                                playList.clear();
                                mainActivity.clearPlayList();
                                playList.add(playItem);

                                PlayerService.playlistItemDao.create(playItem);
                                settings.setPlaylistCursor(0);
                                adapter.notifyDataSetChanged();
                                break;
                            case 3:
                                // The list is shuffled in place with a nanoTime-seeded Random,
                                // then the new order is handed to mainActivity.
                                long seed = System.nanoTime();
                                Collections.shuffle(playList, new Random(seed));
                                mainActivity.setNewPlaylist(playList);

                                adapter.notifyDataSetChanged();
                                playListView.invalidateViews();
                                break;
                            case 4:
                                // The shared list and mainActivity's playlist are both cleared, so
                                // the empty view takes over the list area.
                                playList.clear();
                                ((MainActivity)getActivity()).clearPlayList();
                                adapter.notifyDataSetChanged();
                                playListView.invalidateViews();

                                break;
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }
    /**
     * On, the label and icon turn yellow. Off, they take the player_text color and the label shows
     * the stored minutes, e.g. 30 becomes "30:00".
     */
    public void toggleTimerColor(boolean on){

        if(on){
            textViewPlayerSleepTime.setTextColor(Color.YELLOW);
            imageViewPlayerSleepTimer.setColorFilter(Color.YELLOW);
        }
        else{
            int color=getResources().getColor(R.color.player_text);
            textViewPlayerSleepTime.setTextColor(color);
            imageViewPlayerSleepTimer.setColorFilter(color);
            textViewPlayerSleepTime.setText(settings.getSleepMinutes()+":00");
        }
    }
    public void showCasting(String text){
        // The cast label is shown and takes focus, and hideCasting returns focus to the play/pause
        // button.
        textViewCast.setVisibility(View.VISIBLE);
        textViewCast.setText(text);
        textViewCast.invalidate();
        textViewCast.requestFocus();
    }
    public void hideCasting(){
        textViewCast.setVisibility(View.GONE);
        textViewCast.invalidate();
        button_player_play_pause.requestFocus();
    }
    public void updateTimerLabel(String text){
        textViewPlayerSleepTime.setText(text);
        // The content description adds a spoken suffix to the remaining time, so accessibility
        // services read the countdown as a sentence.
        layoutSleepTimer.setContentDescription(text+" până la oprire.");
    }
    public void showActiveTitle(){
        if(!serviceBound) return;
        // The service validates its cursor before the current item is read. The list then scrolls
        // to and focuses the settings cursor row.
        playerService.checkValidCursor();
        PlaylistItem item=playerService.getCurrentPlaylistItem();
        if(item==null) return;
        if(playListView!=null) {
            playListView.setSelection(settings.getPlaylistCursor());
            playListView.requestFocus();
        }
    }
    public void updateTimeLabel() {
        // Progress is in milliseconds and duration in seconds, so only progress is divided. For
        // example, progress 95000 with duration 240 formats getTimeString(95) against
        // getTimeString(240).
        final PlaylistItem playlistItem = playerService.getCurrentPlaylistItem();
        if (playlistItem == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {

                // The visible text and the spoken description use separate string templates filled
                // with the same two time strings.
                textViewPlayerTime.setText(String.format(getString(R.string.timp_piesa), Settings.getTimeString(playlistItem.getProgress()/1000), Settings.getTimeString(playlistItem.getDuration())));
                textViewPlayerTime.setContentDescription(String.format(getString(R.string.descriere_timp_piesa), Settings.getTimeString(playlistItem.getProgress()/1000), Settings.getTimeString(playlistItem.getDuration())));

                textViewPlayerTime.invalidate();

            }
        });
    }

}
