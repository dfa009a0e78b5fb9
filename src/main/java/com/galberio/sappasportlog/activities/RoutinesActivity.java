/*
 * Shows the user's routines in a list and lets them add, edit, start a training from, view stats
 * for, or delete one. The activity only hosts RoutinesFragment, which owns a RoutinesController
 * and listens to its model. Model change events are posted back to the fragment's handler and
 * redrawn through updateView, which rebuilds the RoutinesAdapters list adapter. User actions flow
 * the other way as RoutinesViewEvent messages to the controller. Editor results are stored in
 * onActivityResult and acted on in the next onResume, and a deletion waits for a yes/no dialog
 * whose reply carries the routine ID back.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galberio.core.models.PropertyObservable;
import com.galberio.core.utils.ViewUtils;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.RoutinesController;
import com.galberio.sappasportlog.events.RoutinesViewEvent;
import com.galberio.sappasportlog.models.RoutinesModel;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.utils.ActivityResultData;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.HintUnit;
import com.galberio.sappasportlog.utils.HintUtil;
import com.galberio.sappasportlog.utils.TransactionUtil;
import com.galberio.sappasportlog.views.components.CustomFragmentActivity;
import com.galberio.sappasportlog.views.components.ITransactionUtilProvider;
import com.galberio.sappasportlog.views.components.IYesNoDialogListener;
import com.galberio.sappasportlog.views.components.OneButtonDialogFragment;
import com.galberio.sappasportlog.views.components.ProgressListFragment;
import com.galberio.sappasportlog.views.components.YesNoDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a single RoutinesFragment in R.id.routines_fragment and forwards transaction-util requests
 * to it.
 */
public class RoutinesActivity extends CustomFragmentActivity implements ITransactionUtilProvider {

	private static final String ROUTINES_FRAGMENT = "tag_RoutinesFragment";

	//---------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.routines);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on first creation; on recreation the fragment manager restores the fragment itself,
		// so adding it again here would stack a second copy.
		if (savedInstanceState == null) {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			// The fragment receives the activity's intent extras as its arguments, which may be
			// null.
			Fragment fragment = RoutinesFragment.newInstance(getIntent().getExtras());
			ft.replace(R.id.routines_fragment, fragment, ROUTINES_FRAGMENT);

			ft.commit();
			// Runs the commit at once so the fragment is already attached when onCreate returns,
			// letting getTransactionUtil find it.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	//---------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
		super.onSaveInstanceState(outState);
	}

	//---------------------------------------

	@Override
	public TransactionUtil getTransactionUtil() {

		TransactionUtil ret = null;

		// Returns null while the container holds no fragment; the cast assumes whatever sits there
		// implements ITransactionUtilProvider, as RoutinesFragment does.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.routines_fragment);

		if (fragment != null) {
			ret = ((ITransactionUtilProvider) fragment).getTransactionUtil();
		}

		return ret;
	}

	//---------------------------------------------------

	public static class RoutinesFragment extends ProgressListFragment implements
			IYesNoDialogListener, OneButtonDialogFragment.IOneButtonDialogListener, ITransactionUtilProvider {

		/**
		 * Request codes for the routine editor; onActivityResult and onResume treat both the same
		 * way.
		 */
		private static final int REQUEST_NEWROUTINE = 1;
		private static final int REQUEST_EDITROUTINE = 2;

		/**
		 * Used both as the dialog's fragment tag and as its "tag" parameter, which
		 * onYesNoDialogResponseYes checks to know which question was answered.
		 */
		private static final String TAG_DELETE_ROUTINE_DIALOG = "TAG_DELETE_ROUTINE_DIALOG";
		/**
		 * Set on the list view so onCreateContextMenu can tell the routine list apart from other
		 * views.
		 */
		private static final String TAG_ROUTINES_LIST = "routines_list_tag";

		private final static String TAG = RoutinesFragment.class.getSimpleName();

		private RoutinesController controller;
		private ActivityResultData activityResultData;
		private TransactionUtil transUtil;

		/**
		 * Reposts every model event to the handler, so updateView runs on the thread that created
		 * the fragment rather than the caller's. Failures while posting are logged and reported
		 * silently instead of reaching the model.
		 */
		private final PropertyObservable.OnPropertyChangeListener modelUpdateListener = new PropertyObservable.OnPropertyChangeListener() {

			@Override
			public void onPropertyChange(final int event, final Object data) {
				try {
					if (handler != null) {
						handler.post(new RunnableSafe() {

							@Override
							public void runSafe() {
								updateView(event, data);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "Error onPropertyChange", e);
					ErrorUtil.handleSilentException(e);
				}
			}
		};
		/**
		 * Handler() binds to the Looper of the constructing thread. The listener above reads this
		 * field only when it is invoked, by which time construction has set it.
		 */
		private final Handler handler = new Handler();

		//----------------------------------------

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d(TAG, "onCreate()");

			// Both are created per fragment instance here. onResume and onSaveInstanceState assume
			// transUtil is non-null, so they rely on onCreate having run first.
			transUtil = new TransactionUtil(this);
			controller = new RoutinesController();

			// Without this call onCreateOptionsMenu is never invoked for the fragment.
			setHasOptionsMenu(true);
		}

		//----------------------------------------

		public static Fragment newInstance(Bundle extras) {
			RoutinesFragment f = new RoutinesFragment();
			f.setArguments(extras);
			return f;
		}

		//----------------------------------------

		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.routines_fragment, container, false);

			ListView list = (ListView) v.findViewById(android.R.id.list);
			// The footer is added before any adapter is set on the list.
			ViewUtils.addDefaultListFooter(inflater, list);

			return v;
		}

		//----------------------------------------

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Log.d(TAG, "onActivityCreated " + savedInstanceState);

			// Typing filters the list, so row positions refer to the filtered items. That is why
			// the context menu reads rows through getItemAtPosition.
			getListView().setTextFilterEnabled(true);

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// id comes from RoutinesAdapters.getItemId, which is the routine ID, narrowed
					// to int; pos is not used.
					routineItemClicked(pos, (int) id);
				}
			});

			getListView().setTag(TAG_ROUTINES_LIST);

			// A long press on a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(getListView());

			//---------------------
			updateView();
			enableControls();

			//---------------------
			controller.getModel().addListener(modelUpdateListener);

			//--------------------- startup, with the saved state

			Map<String, Object> args = new HashMap<String, Object>();
			// The current model is drawn first and the listener is registered before STARTUP is
			// sent, so change events raised during startup reach updateView. savedInstanceState is
			// null on first creation and is passed either way under "state".
			args.put("state", savedInstanceState);
			controller.handleMessage(RoutinesViewEvent.STARTUP, args);
		}

		//----------------------------------------

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
			// transUtil is notified before the superclass writes the fragment's state.
			transUtil.onSaveInstanceState();
			super.onSaveInstanceState(outState);
		}

		//----------------------------------------

		private void routineItemClicked(int pos, int id) {
			// Null when the model has no routine with that ID; in that case nothing opens.
			Routine r = controller.getModel().getRoutineById(id);
			if (r != null) {
				openEditRoutineActivity(r);
			}
		}

		//----------------------------------------

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			Log.d(TAG, "onCreateOptionsMenu()");
			inflater.inflate(R.menu.routines_action_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		//----------------------------------------

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			try {

				Log.d(TAG, "onOptionsItemSelected() " + item.getTitle());

				switch (item.getItemId()) {
					case R.id.routines_action_menu_add:
						// Returns the launcher's result directly. If startup is not done this is
						// false, and super is not consulted.
						return openNewRoutineActivity();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onOptionsItemSelected", e);
			}

			// Reached for other items and when handling throws.
			return super.onOptionsItemSelected(item);
		}

		//----------------------------------------

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

			try {
				// Only the routine list carries this tag, so other views get just the default
				// menu.
				if (v.getTag() == TAG_ROUTINES_LIST) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					getActivity().getMenuInflater().inflate(R.menu.routines_routine_contextmenu, menu);
					// The menu header shows the name of the routine that was long-pressed.
					Routine r = (Routine) ((ListView) v).getItemAtPosition(info.position);
					menu.setHeaderTitle(r.getName());
				}

				super.onCreateContextMenu(menu, v, menuInfo);
			} catch (Exception e) {
				Log.e(TAG, "Error creating context menu", e);
			}
		}

		//----------------------------------------

		@Override
		public TransactionUtil getTransactionUtil() {
			return transUtil;
		}

		//------------------------------------------

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// true marks the item handled; it turns false when no routine sits at the pressed
			// position.
			boolean ret = true;

			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int menuItemIndex = item.getItemId();

				//------------------------

				// Takes the routine the list shows at the position, which the text filter may have
				// narrowed, as the menu's title does.
				Routine r = (Routine) getListView().getItemAtPosition(info.position);

				//------------------------
				switch (menuItemIndex) {
					case R.id.routines_contextmenu_routine_create:
						if (r != null)
							createRoutine(info.position, r);
						else
							ret = false;
						break;
					case R.id.routines_contextmenu_routine_stats:
						if (r != null)
							openStatsForRoutine(info.position, r);
						else
							ret = false;
						break;
					case R.id.routines_contextmenu_routine_delete:
						if (r != null)
							deleteRoutine(info.position, r);
						else
							ret = false;
						break;
					default:
						// Unknown items go to the superclass, as do failures in the catch below.
						ret = super.onContextItemSelected(item);
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error selecting routines activity menu item", e);
				ret = super.onContextItemSelected(item);
			}

			return ret;
		}

		//---------------------------------------------------

		private void openStatsForRoutine(int position, Routine routine) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("routine", routine);

			// A return of 0 is taken as success; on success the model then holds the routine's
			// exercise IDs.
			int i = controller.handleMessage(RoutinesViewEvent.GET_ROUTINE_EXERCISES, args);

			if (i == 0) {

				int[] routineExcercises = controller.getModel().getRoutineExerciseIDs(routine);

				// StatsActivity is opened for exactly the exercises belonging to this routine.
				Intent intent = StatsActivity.newInstance(getActivity(), routineExcercises);
				startActivity(intent);
			} else {
				// On failure the problem is reported silently and the user sees a short retry
				// toast instead.
				ErrorUtil.generateSilentException("Error getting routine exercises");
				Toast.makeText(getActivity(), R.string.generic_error_tryagain, Toast.LENGTH_SHORT).show();
			}
		}

		//---------------------------------------------------

		private void createRoutine(int position, Routine routine) {
			// Opens a new training built from the routine, identified only by its ID.
			Intent intent = NewTrainingActivity.newInstanceRoutine(getActivity(), routine.getId());
			startActivity(intent);
		}

		//----------------------------------------

		private void deleteRoutine(int position, Routine routine) {
			try {

				Bundle params = new Bundle();
				params.putString("title", getString(R.string.generic_delete_item_title, routine.getName()));
				params.putString("body", getString(R.string.generic_delete_item_body));
				// fragmentID and tag let the dialog route its answer back to this fragment and
				// identify the request. routineID rides along in the same bundle to the yes reply.
				params.putInt("fragmentID", getId());
				params.putString("tag", TAG_DELETE_ROUTINE_DIALOG);

				params.putInt("routineID", routine.getId());

				YesNoDialogFragment frag = YesNoDialogFragment.newInstance(params);
				// Uses the manager this fragment belongs to, so the dialog can find the fragment
				// by fragmentID.
				getFragmentManager().beginTransaction().add(frag, TAG_DELETE_ROUTINE_DIALOG).commit();

			} catch (Exception e) {
				Log.e(TAG, "Error deleteMeasure", e);
			}
		}

		//----------------------------------------

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case REQUEST_EDITROUTINE:
				case REQUEST_NEWROUTINE: {
					// Only stored here and acted on in onResume. Results for other request codes
					// are ignored.
					activityResultData = new ActivityResultData(requestCode, resultCode, data);
					break;
				}
			}
		}

		//----------------------------------------

		private boolean openNewRoutineActivity() {
			boolean ret = false;
			try {
				// The editor cannot open until the model reports startup done; before that the tap
				// is reported as not handled.
				if (controller.getModel().isStartupDone()) {
					Intent intent = new Intent(getActivity(), NewRoutineActivity.class);
					// New mode passes no routineID, while openEditRoutineActivity below sends one
					// together with isEditMode true.
					intent.putExtra("isEditMode", false);
					startActivityForResult(intent, REQUEST_NEWROUTINE);
					ret = true;
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error openNewRoutineActivity", e);
			}
			return ret;
		}

		//----------------------------------------

		private boolean openEditRoutineActivity(Routine r) {

			Intent intent = new Intent(getActivity(), NewRoutineActivity.class);
			Bundle b = new Bundle();
			b.putInt("routineID", r.getId());
			b.putBoolean("isEditMode", true);
			intent.putExtras(b);
			startActivityForResult(intent, REQUEST_EDITROUTINE);

			return true;
		}

		//----------------------------------------

		private void updateView() {
			onRoutinesChange();
		}

		//----------------------------------------

		private void updateView(int event, Object data) {
			// Event codes other than these two are ignored.
			switch (event) {
				case RoutinesModel.STARTUP_DONE_CHANGE:
					onStartupDoneChange();
					break;
				case RoutinesModel.ROUTINES_CHANGE:
					onRoutinesChange();
					break;
			}
		}

		//----------------------------------------

		private void onStartupDoneChange() {
			enableControls();

			// The hint is offered only when at least one routine has been performed.
			boolean hasPerformedWorkouts = controller.getModel().hasAtLeastOneRoutinePerformed();

			if (hasPerformedWorkouts) {
				HintUtil.showHint(getActivity(),
						new ArrayList<HintUnit>(Arrays.asList(
								new HintUnit("shared_pref_hint__routines_hasworkouts_v2", R.layout.routines_include_hint1, 1)
						)),
						R.id.routines_hint_container);
			}
		}

		//----------------------------------------

		private void enableControls() {
			try {
				controller.getModel().isStartupDone();
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error enableControls", e);
			}
		}

		//----------------------------------------

		private void onRoutinesChange() {

			List<Routine> routines = controller.getModel().getRoutines();

			if (routines != null) {
				// Each change builds a new adapter over an array copy of the list as it stands
				// now. For example, three routines give a three-row list.
				setListAdapter(new RoutinesAdapters(getActivity(), routines.toArray(new Routine[routines.size()])));
			} else {
				// A null list from the model clears the list view.
				setListAdapter(null);
			}
		}

		//----------------------------------------

		@Override
		public void onDestroy() {
			Log.d(TAG, "onDestroy()");

			// The listener is removed and queued posts are dropped before controller becomes null,
			// so no pending updateView can run against a disposed controller.
			controller.getModel().removeListener(modelUpdateListener);
			handler.removeCallbacksAndMessages(null);

			if (transUtil != null)
				transUtil.dispose();

			// DISPOSE must go out while controller is still set; after the next line nothing in
			// this fragment may use it.
			controller.handleMessage(RoutinesViewEvent.DISPOSE);

			controller = null;
			activityResultData = null;
			super.onDestroy();
		}

		//-------------------------------------------------

		@Override
		public void onStart() {
			Log.d(TAG, "onStart()");
			super.onStart();
		}

		//-------------------------------------------------

		@Override
		public void onResume() {
			super.onResume();
			Log.d(TAG, "onResume");
			// transUtil resumes before any stored editor result is processed.
			transUtil.onResume();

			try {
				if (activityResultData != null) {

					switch (activityResultData.requestCode) {
						case REQUEST_EDITROUTINE:
						case REQUEST_NEWROUTINE: {
							// A RESULT_OK from either the new or the edit editor sends
							// ROUTINE_CREATED. A cancelled editor causes no message.
							if (activityResultData.resultCode == Activity.RESULT_OK) {
								controller.handleMessage(RoutinesViewEvent.ROUTINE_CREATED);
							}
							break;
						}
					}

					// Cleared so each stored result is handled only once, even across later
					// resumes.
					activityResultData = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "Error onResume", e);
			}
		}

		//-------------------------------------------------

		@Override
		public void onStop() {
			Log.d(TAG, "onStop()");
			super.onStop();
		}

		//----------------------------------------

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			Log.d(TAG, "onDestroyView");
		}

		//------------------------------------------

		@Override
		public void onYesNoDialogResponseNo(DialogInterface dialog, int which, Bundle params) {
		}

		//------------------------------------------

		@Override
		public void onYesNoDialogResponseYes(DialogInterface dialog, int which, Bundle params) {

			try {
				String rtag = params.getString("tag");

				// Only replies to the delete dialog act; answers to other dialogs are ignored.
				if (TAG_DELETE_ROUTINE_DIALOG.equals(rtag)) {
					final String KEY_PARA_ROUTINEID = "routineID";

					Map<String, Object> args = new HashMap<String, Object>();
					// The routine ID from the dialog bundle is passed to the controller under the
					// same key.
					args.put(KEY_PARA_ROUTINEID, params.get("routineID"));

					controller.handleMessage(RoutinesViewEvent.DELETE_ROUTINE, args);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error onYesNoDialogResponseYes", e);
			}
		}

		//------------------------------------------

		@Override
		public void onOneButtonDialogPress(DialogInterface dialog, Bundle bundle) {

		}

		//-----------------------------------------------

		private abstract class RunnableSafe implements Runnable {
			@Override
			public void run() {
				// Exceptions from runSafe are logged and not rethrown, so a failing view update
				// does not propagate out of the message loop.
				try {
					if (handler != null) {
						runSafe();
					}
				} catch (Exception e) {
					Log.e(TAG, "Error RunnableSafe", e);
				}
			}

			public abstract void runSafe();
		}
	}

	//---------------------------------------------------

	private static class RoutinesAdapters extends ArrayAdapter<Routine> {

		private static final int layoutID = R.layout.routines_list_item;

		private final LayoutInflater layout;

		//----------------------------

		private static class ViewHelper {
			public final TextView nameView;
			public final TextView totalView;

			public ViewHelper(TextView nameView, TextView totalView) {
				this.nameView = nameView;
				this.totalView = totalView;
			}
		}

		//----------------------------------

		public RoutinesAdapters(Context context, Routine[] items) {
			super(context, layoutID, items);

			layout = LayoutInflater.from(context);
		}

		//----------------------------------

		@Override
		public Routine getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The row ID is the routine ID; the list's click listener passes it to
			// routineItemClicked.
			return getItem(position).getId();
		}

		//----------------------------------

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHelper vh;

			// New rows are inflated once and their two text views are cached in the tag. Recycled
			// rows reuse the cached views instead of looking them up again.
			if (v == null) {
				v = layout.inflate(layoutID, null);

				vh = new ViewHelper(
						(TextView) v.findViewById(android.R.id.text1),
						(TextView) v.findViewById(android.R.id.text2));

				v.setTag(vh);

			} else {
				vh = (ViewHelper) v.getTag();
			}

			Routine r = getItem(position);

			if (r != null) {
				String str;

				//-------------

				str = r.getName();
				vh.nameView.setText(str);

				//-------------

				int rtotal = r.getTotal();
				// A total of 0 shows a blank field; for example 0 gives "" and 12 gives "12".
				if (rtotal == 0)
					str = "";
				else
					str = String.valueOf(rtotal);

				vh.totalView.setText(str);
			}

			return v;
		}
	}

}
