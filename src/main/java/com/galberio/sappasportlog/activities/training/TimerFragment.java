/*
 * Runs a rest countdown toward an absolute deadline measured on SystemClock.elapsedRealtime. It
 * shows either a full panel or a mini panel placed in the action bar's custom view, and tapping
 * either panel switches between them; the choice is saved in shared preferences. onResume starts a
 * CountDownTimer for the time left and onPause stops it, so time spent paused is not lost. When
 * the countdown ends or is cancelled, timerComplete plays a close animation and then complete
 * tells the host through TrainingActivity.onRestTimerOver. The host must be an AppCompatActivity
 * with a support action bar.
 */
package com.galberio.sappasportlog.activities.training;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.TrainingActivity;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.receivers.RestTimerReceiver;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.utils.TransactionUtil;

public final class TimerFragment extends Fragment {
	private static final String TAG = TimerFragment.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the deadline.
     */
    private static final String EXTRA_TIMER = "EXTRA_TIMER";
    
	/**
	 * Used to post complete after the close animation ends. onDestroy clears its pending posts, so
	 * a destroyed fragment does not report completion.
	 */
	private final Handler handler = new Handler();
    private final ActionBar.LayoutParams timerMiniLayoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	private volatile CountDownTimer countDownTimer;
	
	/**
	 * Deadline in elapsedRealtime milliseconds, or -1 when no countdown is pending. timerComplete
	 * resets it to -1, so a later onResume cannot restart the countdown.
	 */
	private long timer = -1;
	
	private volatile TextView valueText;
	private View viewContainer;
	private Animation timerMinifadeOutAnimation;
	/**
	 * Set by timerComplete and never cleared, so panel taps are ignored while the close animation
	 * plays.
	 */
	private boolean mShuttingDown;
	private volatile Animation closeAnimation;
	
	private View timerMiniContainer;
	private TextView timerMiniValueText;
	private TextView timerMiniCloseButton;
	private boolean isPanelMini;
	private TransactionUtil transUtil;
	
	public static Fragment newInstance(long timer) {
		Fragment f = new TimerFragment();
		Bundle args = new Bundle();
		args.putLong(EXTRA_TIMER, timer);
		f.setArguments(args);
		
		return f;
	}
	
    /**
     * Cancels any alarm whose PendingIntent is equal to a broadcast to RestTimerReceiver with
     * request code 0. Errors are only logged.
     */
    public static void cancelRestTimerAlarm(Context ctx) {
        try {
	        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	
	        // Build the matching PendingIntent and cancel its alarm
	        Intent intent = new Intent(ctx, RestTimerReceiver.class);
	
	        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
	        am.cancel(sender);
		} catch (Exception e) {
			Log.e(TAG, "Error cancelling rest timer alarm", e);
		}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		this.transUtil = new TransactionUtil(this);
		
		// Falls back to -1 when the argument is missing, which startCountdownTimer treats as no
		// countdown.
		timer = getArguments().getLong(EXTRA_TIMER, -1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle oldInstanceState) {
		try {
			this.transUtil.onSaveInstanceState();
			
			oldInstanceState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
	        super.onSaveInstanceState(oldInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.viewContainer = inflater.inflate(R.layout.training_timer_fragment, container, false);
		// Inflated without a parent so it can be attached as the action bar custom view in
		// onActivityCreated.
		this.timerMiniContainer = inflater.inflate(R.layout.training_timermini_fragment, null);
		this.timerMiniValueText = (TextView) this.timerMiniContainer.findViewById(R.id.training_timermini_panel_value);
		this.timerMiniCloseButton = (TextView) this.timerMiniContainer.findViewById(R.id.training_timermini_panel_close_btn);
		
		this.viewContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				panelClick();
			}
		});
		this.timerMiniContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				panelClick();
			}
		});
		this.valueText = (TextView)this.viewContainer.findViewById(R.id.training_timer_panel_value);
		Button cancel = (Button) this.viewContainer.findViewById(R.id.training_timer_panel_close_btn);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRestTimer();
			}
		});
		this.timerMiniCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRestTimer();
			}
		});

        return this.viewContainer;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated() " + savedInstanceState);
		
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(this.timerMiniContainer, this.timerMiniLayoutParams);
			this.isPanelMini = SharedPrefsUtils.isRestTimerMini(GymGymApp.getContext());
			
			initPanelType();
		} catch (Exception e) {
			Log.e(TAG, "Error creating activity", e);
		}
	}
	
	/**
	 * Plays a hide animation on the panel currently shown, flips and saves the mode, then
	 * initPanelType shows the other panel. When leaving mini mode, the fade-out listener also
	 * turns off the action bar custom view once the animation ends.
	 */
	private void panelClick() {
		if (!this.mShuttingDown) {
			if (this.isPanelMini) {
				this.timerMinifadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.training_resttimermini_hide);
				timerMinifadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Nothing
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						// Nothing
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
						} catch (Exception e) {
							Log.w(TAG, "Error ending timermini anim", e);
						}
					}
				});
				this.timerMiniContainer.startAnimation(timerMinifadeOutAnimation);
			} else {
				this.timerMiniContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.training_resttimermini_show));
				
				viewContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.training_resttimer_hide));
			}
			
			this.isPanelMini = !this.isPanelMini;
			SharedPrefsUtils.setRestTimerMini(GymGymApp.getContext(), this.isPanelMini);
				
			initPanelType();
		}
	}
	
	/**
	 * In mini mode, the full panel becomes INVISIBLE and unclickable, so it keeps its layout space
	 * but no longer takes taps. In full mode, the action bar custom view is turned off and the
	 * full panel is shown.
	 */
	private void initPanelType() {
		Log.d(TAG, "initPanelType()");
		if (this.isPanelMini) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
			
			this.timerMiniContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.training_resttimermini_show));
			
			this.viewContainer.setVisibility(View.INVISIBLE);
			this.viewContainer.setClickable(false);
		} else {
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
			
			viewContainer.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.training_resttimer_show));
			
			this.viewContainer.setVisibility(View.VISIBLE);
			this.viewContainer.setClickable(true);
		}
	}
	
	private void cancelRestTimer() {
		Log.d(TAG, "cancelRestTimer");
		timerComplete(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		transUtil.onResume();
		
		// If the deadline passed while paused, or no deadline is set, completion is reported at
		// once with cancelled set to true, with no animation.
		boolean isStarted = startCountdownTimer();
		if (! isStarted) {
			// Rest time alredy over
			complete(true);
		}
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		
		// Ticking stops while paused; onResume recomputes the time left from the absolute
		// deadline.
		stopCountdownTimer();
		super.onPause();
	}
	
	/**
	 * Returns true only when a future deadline exists and a new timer was started. Any running
	 * timer is stopped first, so at most one ticks at a time.
	 */
	private boolean startCountdownTimer() {
		boolean isStarted = false;
		if (this.countDownTimer != null) {
			this.stopCountdownTimer();
		}
		
		if (timer != -1) {
			// Example: with a deadline 90000 ms after now, the timer runs for 90000 ms and ticks
			// every 100 ms.
			long remaining = this.timer - SystemClock.elapsedRealtime();

			if (remaining > 0) {
				this.countDownTimer = new CountDownTimer(remaining, 100) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Adds one second before formatting, so with 400 ms left the formatter
						// receives 1400 ms. A zero value is written only by timerComplete.
						long remaining = millisUntilFinished + 1000;

						try {
                            CharSequence formattedTime = TimeUtils.formatRestTime(remaining);
                            valueText.setText(formattedTime);
							timerMiniValueText.setText(formattedTime);
						} catch (Exception e) {
							Log.e(TAG, "Error onTick", e);
						}
					}
					
					@Override
					public void onFinish() {
						try {
							// A natural finish passes cancelled set to false, so the alarm is left
							// alone and the zero time is shown.
							timerComplete(false);
						} catch (Exception e) {
							Log.e(TAG, "Error onFinish", e);
						}
					}
				}.start();
				isStarted = true;
			}
		}
		
		return isStarted;
	}
	
	/**
	 * Clears the deadline, blocks panel taps and stops ticking, then animates the visible panel
	 * closed. Only a user cancel also cancels the alarm. complete runs after the animation ends,
	 * through the handler.
	 */
	private void timerComplete(final boolean cancelled) {
		Log.d(TAG, "timerComplete");
		
		try {
			timer = -1;
			mShuttingDown = true;
			
            stopCountdownTimer();

            if (!cancelled) {
                CharSequence formattedTime = TimeUtils.formatRestTime(0);
                // Show zero remaining time
                valueText.setText(formattedTime);
                timerMiniValueText.setText(formattedTime);
            }

			if (cancelled) {
				cancelRestTimerAlarm(getActivity());
			}

			// close animation
			this.closeAnimation = AnimationUtils.loadAnimation(getActivity(),
					isPanelMini ? R.anim.training_resttimermini_hide : R.anim.training_resttimer_hide);
			closeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Nothing
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					// Nothing
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									complete(cancelled);
								} catch (Exception e) {
									Log.e(TAG, "Error onAnimationEnd", e);
								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, "Error onAnimationEnd", e);
					}
				}
			});

			// Animates whichever panel is currently shown, matching the animation chosen above.
			if (this.isPanelMini) {
				this.timerMiniContainer.startAnimation(closeAnimation);
			} else {
			
				this.viewContainer.startAnimation(closeAnimation);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error timerComplete", e);
			ErrorUtil.handleSilentException(e);
		}
	}
	
	/**
	 * Each step has its own catch, so a failure to hide the action bar view still lets the host be
	 * notified. A host that is not a TrainingActivity is reported silently.
	 */
	private void complete(boolean cancelled) {
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		} catch (Exception e) {
			Log.e(TAG, "Error complete anim " + cancelled, e);
		}
		try {
			TrainingActivity parent = (TrainingActivity) TimerFragment.this.getActivity();
			parent.onRestTimerOver(cancelled);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error complete " + cancelled);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		try {
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
		} catch (Exception e) {
			Log.d(TAG, "Error disabling custom display", e);
		}
		
		// Drops any pending complete post, so no callback reaches a destroyed fragment.
		this.handler.removeCallbacksAndMessages(null);
		
		if (this.timerMinifadeOutAnimation != null) {
			this.timerMinifadeOutAnimation.setAnimationListener(null);
			this.timerMinifadeOutAnimation.cancel();
			this.timerMinifadeOutAnimation = null;
		}
		
		this.valueText = null;
		this.timerMiniCloseButton = null;
		
		this.viewContainer = null;
		this.timerMiniValueText = null;
		this.timerMiniContainer = null;

		if (this.transUtil != null) {
			this.transUtil.dispose();
			this.transUtil = null;
		}
		
		try {
			// Removing the listener stops onAnimationEnd from posting complete after destruction.
			if (this.closeAnimation != null) {
				this.closeAnimation.setAnimationListener(null);
				this.closeAnimation.cancel();
				this.closeAnimation = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error onDestroy 1 ", e);
		}
		
		try {
			this.stopCountdownTimer();
		} catch (Exception e) {
			Log.e(TAG, "Error onDestroy 2 ", e);
		}
		super.onDestroy();
	}
	
	/**
	 * Safe to call repeatedly. Setting the field to null lets startCountdownTimer tell that no
	 * timer is running.
	 */
	private void stopCountdownTimer() {
		try {
			if (this.countDownTimer != null) {
				this.countDownTimer.cancel();
				this.countDownTimer = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error stopCountdownTimer", e);
		}
	}
}
