/*
 * Queues fragment add, remove and replace requests and commits them only while the host is
 * resumed, so no transaction is committed after onSaveInstanceState. Each public operation appends
 * a TranscationInfo to mTransactions and calls triggerTransactions. That call drains the queue in
 * order while mStateSaved is false, and does nothing otherwise. The host must call
 * onSaveInstanceState and onResume from its own lifecycle. onResume clears the flag and runs
 * everything that waited. Fragments added or replaced are remembered by tag, so a later remove can
 * find them before the manager does.
 */
package com.galberio.sappasportlog.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delayed perform fragment manager operation if states is saved and executing it at resume time.
 */

public class TransactionUtil {
    private static final String TAG = TransactionUtil.class.getSimpleName();

    /**
     * One queued operation. The action decides which fields triggerTransactions reads, and -1 or
     * null means the field is not set.
     */
    private static class TranscationInfo {
        public static final int ACTION_ADD = 1;
        public static final int ACTION_REMOVE = 2;
        public static final int ACTION_REPLACE = 3;

        public final int action;
        public int animOut = -1;
        public int animIn = -1;
        public int containerViewId = -1;
        public boolean addToBackStack = false;
        public Fragment fragment = null;
        public String tag = null;
        public int fragmentId = -1;
        public int transactionAnimId = -1;

        public TranscationInfo(int action) {
            this.action = action;
        }
    }

    /**
     * Pending operations in call order, taken from the front so they run first in, first out.
     */
    private final List<TranscationInfo> mTransactions = new ArrayList<>();
    private final FragmentActivity mFragmentActivity;
    private final Fragment mFragment;
    /**
     * Starts true, so operations requested before the first onResume wait until it is called.
     */
    private boolean mStateSaved = true;
    /**
     * Maps tag to fragment for fragments this object added or replaced. Since commit only
     * schedules a transaction, findFragmentByTag may not return such a fragment yet.
     */
    private final Map<String, Fragment> mTagToFragment = new HashMap<>();

    /**
     * Exactly one of mFragment and mFragmentActivity is non-null, and getFragmentManager chooses
     * by that.
     */
    public TransactionUtil(Fragment fragment) {
        Log.d(TAG, "TransactionUtil()");
        mFragment = fragment;
        mFragmentActivity = null;
    }

    public TransactionUtil(FragmentActivity activity) {
        mFragmentActivity = activity;
        mFragment = null;
    }

    /**
     * Drops queued operations without running them and forgets the remembered fragments.
     */
    public void dispose() {
        mTransactions.clear();
        mTagToFragment.clear();
    }

    public synchronized void onSaveInstanceState() {
        Log.d(TAG, "onSaveInstanceState()");
        mStateSaved = true;
    }

    /**
     * Reached only from the synchronized public methods, so it runs with the instance lock held.
     * It commits one transaction per queued operation.
     */
    private void triggerTransactions() {
        Log.d(TAG, "triggerTransactions(" + mStateSaved + ")");
        if(!mStateSaved) {
            FragmentManager fm = getFragmentManager();
            while (mTransactions.size() > 0) {
                TranscationInfo ti = mTransactions.remove(0);
                Log.d(TAG, "triggerTransactions processing action=" + ti.action
                        + ", tag=" + ti.tag + ", frgt=" + ti.fragment);
                FragmentTransaction transaction;
                switch (ti.action) {
                    case TranscationInfo.ACTION_ADD:
                        transaction = fm.beginTransaction();
                        // Custom animations are applied only when both ids are set, which the
                        // animated add overload does.
                        if (ti.animIn != -1 && ti.animOut != -1) {
                            transaction.setCustomAnimations(ti.animIn, ti.animOut);
                        }
                        if (ti.addToBackStack) {
                            transaction.addToBackStack(null);
                        }
                        // With no container id, the fragment is added by tag alone, with no view
                        // container.
                        if (ti.containerViewId != -1) {
                            transaction.add(ti.containerViewId, ti.fragment, ti.tag);
                        } else {
                            transaction.add(ti.fragment, ti.tag);
                        }
                        transaction.commit();
                        mTagToFragment.put(ti.tag, ti.fragment);
                        break;
                    case TranscationInfo.ACTION_REMOVE:
                        Fragment fragment = getFragmentByTag(fm, ti);
                        if (fragment != null) {
                            transaction = fm.beginTransaction();
                            // Only animOut is checked; remove(tag, anim) sets both ids to the same
                            // value.
                            if (ti.animOut != -1) {
                                transaction.setCustomAnimations(ti.animIn, ti.animOut);
                            }
                            transaction.remove(fragment);
                            transaction.commit();
                        }
                        // The tag is forgotten even when no fragment was found, in which case
                        // nothing is committed.
                        mTagToFragment.remove(ti.tag);
                        break;
                    case TranscationInfo.ACTION_REPLACE:
                        transaction = fm.beginTransaction();
                        // Takes a transition constant, not animation resources.
                        if (ti.transactionAnimId != -1) {
                            transaction.setTransition(ti.transactionAnimId);
                        }
                        // fragmentId is the container id. The tag is passed only when it is set.
                        if (ti.tag != null && ti.fragmentId != -1) {
                            transaction.replace(ti.fragmentId, ti.fragment, ti.tag);
                        } else {
                            transaction.replace(ti.fragmentId, ti.fragment);
                        }
                        mTagToFragment.put(ti.tag, ti.fragment);
                        transaction.commit();
                        break;
                }
            }
        }
    }

    private FragmentManager getFragmentManager() {
        return mFragment != null ? mFragment.getFragmentManager() :
                mFragmentActivity.getSupportFragmentManager();
    }

    /**
     * Asks the manager first, then falls back to fragments this object recorded itself.
     */
    private Fragment getFragmentByTag(FragmentManager fm, TranscationInfo ti) {
        Fragment res = fm.findFragmentByTag(ti.tag);
        if(res == null) {
            res = mTagToFragment.get(ti.tag);
        }
        return res;
    }

    /**
     * Clearing the flag first is what lets triggerTransactions run the operations that queued
     * while state was saved.
     */
    public synchronized void onResume() {
        Log.d(TAG, "onResume()");
        mStateSaved = false;
        triggerTransactions();
    }

    /**
     * Like every public operation, this runs at once when resumed and otherwise waits in the queue
     * for onResume.
     */
    public synchronized void remove(String tag) {
        Log.d(TAG, "remove(" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_REMOVE);
        ti.tag = tag;
        mTransactions.add(ti);
        triggerTransactions();
    }

    /**
     * The same animation id is used for both the enter and the exit slot.
     */
    public synchronized void remove(String tag, int anim) {
        Log.d(TAG, "remove(" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_REMOVE);
        ti.tag = tag;
        ti.animOut = anim;
        ti.animIn = anim;
        mTransactions.add(ti);
        triggerTransactions();
    }

    public synchronized void add(Fragment frgm, String tag) {
        Log.d(TAG, "add(frgm=" + frgm + ", tag=" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_ADD);
        ti.fragment = frgm;
        ti.tag = tag;
        mTransactions.add(ti);
        triggerTransactions();
    }

    /**
     * When addToBackStack is true, the back stack entry gets a null name.
     */
    public synchronized void add(Fragment frgm, int containerViewId, String tag, boolean addToBackStack) {
        Log.d(TAG, "add(frgm=" + frgm + ", containerViewId=" + containerViewId + ", tag=" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_ADD);
        ti.fragment = frgm;
        ti.containerViewId = containerViewId;
        ti.tag = tag;
        ti.addToBackStack = addToBackStack;
        mTransactions.add(ti);
        triggerTransactions();
    }

    public synchronized void add(Fragment frgm, int containerViewId, String tag, int animIn, int animOut) {
        Log.d(TAG, "add(frgm=" + frgm + ", containerViewId=" + containerViewId + ", tag=" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_ADD);
        ti.fragment = frgm;
        ti.containerViewId = containerViewId;
        ti.tag = tag;
        ti.animIn = animIn;
        ti.animOut = animOut;
        mTransactions.add(ti);
        triggerTransactions();
    }

    /**
     * No tag is stored, so a later remove by tag cannot find this fragment through the manager's
     * tag lookup.
     */
    public synchronized void replace(Fragment frgm, int fragmentId) {
        Log.d(TAG, "replace(" + frgm + ". frgm=" + fragmentId + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_REPLACE);
        ti.fragment = frgm;
        ti.fragmentId = fragmentId;
        mTransactions.add(ti);
        triggerTransactions();
    }

    public synchronized void replace(Fragment frgm, int fragmentId, String tag) {
        Log.d(TAG, "replace(" + frgm + ". frgm=" + fragmentId + ", tag=" + tag + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_REPLACE);
        ti.fragment = frgm;
        ti.fragmentId = fragmentId;
        ti.tag = tag;
        mTransactions.add(ti);
        triggerTransactions();
    }

    public synchronized void replace(Fragment frgm, int fragmentId, int transactionAnimId) {
        Log.d(TAG, "replace(" + frgm + ". frgm=" + fragmentId + ", animId=" + transactionAnimId + ")");
        TranscationInfo ti = new TranscationInfo(TranscationInfo.ACTION_REPLACE);
        ti.fragment = frgm;
        ti.fragmentId = fragmentId;
        ti.transactionAnimId = transactionAnimId;
        mTransactions.add(ti);
        triggerTransactions();
    }
}
