/*
 * Holds and adjusts the keep-alive interval and the load-balancer reconnect schedule from stored
 * adaptive rules. The constructor loads rules from LocalSettings, overriding the built-in delay
 * arrays and minute schedule, then derives the keep-alive ceilings from them. increasePingTime and
 * decreasePingTime move mKeepAliveTime within limits taken from the delay arrays for modes 0 and
 * 6, or by single steps otherwise. advanceLBIndex walks the LbServers host and port tables;
 * updateLBConnectTime either picks the current host and port, or, once the try limit is reached,
 * returns true and sets lbDelayMs from the minute schedule at lbDelayIndex.
 */
package com.telvanix.lib.comm;

import android.content.Context;

import com.telvanix.lib.common.LbServers;
import com.telvanix.lib.db.AdaptRuleInfo;
import com.telvanix.lib.db.LocalSettings;
import com.telvanix.lib.db.SettingException;
import com.telvanix.lib.util.AppLog;

import org.json.JSONException;

/**
 * 적응매개변수의 규칙을 관리하는 클래스
 * 
 */
public final class AdaptiveRules {

	private int keepAliveVersion = 0;
	private int connectVersion = 0;
	/**
	 * Per-slot meaning, as read by the methods below: [0] is the ceiling copied into keepMax, [1]
	 * the floor decreasePingTime falls back to, [2] the step added on increase, and [3] the step
	 * removed on decrease.
	 */
	private short[] primaryDelays = { 2940, 300, 60, 300 };
	/**
	 * Mode 6 uses the same layout, and initKeepMax takes its ceiling from [0].
	 */
	private short[] secondaryDelays = { 2940, 300, 60, 300 };

	private String lbHost = "";
	private int lbPort = 0;

	/**
	 * Set only by updateLBConnectTime, in milliseconds; 0 until the try limit is first reached and
	 * again after resetState.
	 */
	int lbDelayMs;
	private int lbDelayIndex;
	/**
	 * Back-off steps in minutes, indexed by getDelayForIndex and by lbDelayIndex; replaced as a
	 * whole by a parsed connection schedule.
	 */
	private int[] delayStepsMinutes;

	short mKeepAliveTime;
	/**
	 * Set when increasePingTime adds a step in mode 0 or 6, so decreasePingTime undoes that step
	 * before shrinking further.
	 */
	boolean mIncreased;
	private int callCount;
	private int noDelayCount;
	private int serverIndex;
	private int portIndex;
	/**
	 * Starts true, so advanceLBIndex only moves to the next port on every second call; each host
	 * and port pair is therefore used for two attempts.
	 */
	private boolean toggle;
	private int resetCounter;
	private boolean growthEnabled;
	private short keepMax;
	private short keepMaxWimax;
	private Context context = null;
	private AdaptRuleInfo rules = null;

	final class Token {
	}

	public AdaptiveRules(Context c) {

        new Token();
		this.callCount = 0;
        this.lbDelayMs = 0;
        this.lbDelayIndex = 0;
        this.delayStepsMinutes = new int[] { 2, 4, 8, 16, 32, 64 };
        this.mKeepAliveTime = 0;
        this.mIncreased = false;
        this.context = c;
        this.serverIndex = 0;
        this.portIndex = 0;
        this.noDelayCount = 0;
        this.toggle = true;
        this.resetCounter = 0;
		this.growthEnabled = true;
        this.keepMax = 0;

        this.keepMaxWimax = 0;
        this.rules = null;

        // Must run before initKeepMax, which reads the ceilings from slot [0] of the delay arrays
        // that loading may replace.
        loadAdaptiveRules();
        initKeepMax();
	}

	public final void loadAdaptiveRules() {

        AppLog.debug("AdaptiveRules::loadAdaptiveRules()");
		LocalSettings localDS = new LocalSettings(this.context);
		AdaptRuleInfo rule = null;
        try {
			rule = localDS.getAdaptiveInfo();
		} catch (SettingException e) {
            AppLog.warn("loadAdaptiveRules: " + e.getMessage());

			// This default rule is kept in rules, but its values are not copied into the delay
			// arrays. keepAliveVersion and connectVersion stay 0.
			try {
				rule = new AdaptRuleInfo();
				rule.setKeepAliveValues(0, 2940, 300, 60, 300);
				rule.setKeepAliveValues(6, 3600, 300, 60, 300);
				rule.setConnectionValues("2,4,8,16,32,64");
			} catch (JSONException e1) {
                AppLog.warn("AdaptiveRules::" + e1.toString());
			}
			// fall back to the default rule set and keep the built-in delays
			this.rules = rule;
			return;
		}

		this.keepAliveVersion = rule.getKeepAliveVersion();
		this.connectVersion = rule.getConnectionVersion();

		// Only non-zero stored values replace a built-in delay, and each is narrowed to short; a
		// missing array leaves all four defaults.
		int[] values = rule.getKeepAliveValues(0);
		if (values != null) {
			if (values[0] != 0) {
				this.primaryDelays[0] = (short) values[0];
			}
			if (values[1] != 0) {
				this.primaryDelays[1] = (short) values[1];
			}
			if (values[2] != 0) {
				this.primaryDelays[2] = (short) values[2];
			}
			if (values[3] != 0) {
				this.primaryDelays[3] = (short) values[3];
			}
		}

		int[] altValues = rule.getKeepAliveValues(6);
		if (altValues != null) {
			if (altValues[0] != 0) {
				this.secondaryDelays[0] = (short) altValues[0];
			}
			if (altValues[1] != 0) {
				this.secondaryDelays[1] = (short) altValues[1];
			}
			if (altValues[2] != 0) {
				this.secondaryDelays[2] = (short) altValues[2];
			}
			if (altValues[3] != 0) {
				this.secondaryDelays[3] = (short) altValues[3];
			}
		}

		String scheduleStr = rule.getConnectionValues();
		if ((scheduleStr != null) && (scheduleStr.length() > 0)) {
			// The array is assigned only after every token parses, so one bad token, for example
			// "2,x,8", keeps the previous schedule whole.
			String[] tokens = scheduleStr.split(",");
			int count = tokens.length;
			try {
				int[] schedule = new int[count];
				for (int i = 0; i < count; i++) {
					schedule[i] = Integer.valueOf(tokens[i]);
				}
				this.delayStepsMinutes = schedule;
			} catch (Exception e) {
                AppLog.debug("loadAdaptiveRules: " + e.getMessage());
			}
		}

		this.rules = rule;
	}

	public final void increasePingTime(int mode) {
        AppLog.debug("AdaptiveRules::makingPingTimeIncrease() type >> "
				+ mode
                + ", mKeepAliveTime >> " + this.mKeepAliveTime + ", mKeepMax >> "
                + this.keepMax);
		switch (mode) {
		case 0:
            // Example with defaults: keepMax 2940 and time 2900 gives 2960, which can pass the
            // ceiling by less than one step; the next call clamps it back to 2940.
            if (this.mKeepAliveTime < this.keepMax) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime + this.primaryDelays[2]);
                this.mIncreased = true;
                return;
            } else if (this.mKeepAliveTime > this.keepMax) {
                this.mKeepAliveTime = this.keepMax;
                return;
            } else {
                return;
            }
		case 6:
            if (this.mKeepAliveTime < this.keepMaxWimax) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime + this.secondaryDelays[2]);
                this.mIncreased = true;
                return;
            } else if (this.mKeepAliveTime > this.keepMaxWimax) {
                this.mKeepAliveTime = this.keepMaxWimax;
                return;
            } else {
                return;
            }
        }
		// Other modes grow by 1 per call up to 3600. After decreasePingTime has disabled growth,
		// the 101st following call re-enables it without growing.
		if (growthEnabled) {
            if (this.mKeepAliveTime < 3600) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime + 1);
                return;
            }
		} else {
			this.resetCounter += 1;
			if (this.resetCounter > 100) {
				this.resetCounter = 0;
				growthEnabled = true;
			}
		}
	}

	/**
	 * Persists the rules first and keeps them in memory only if that succeeds; the delay arrays
	 * and schedule are not refreshed here.
	 */
	public final void saveRules(AdaptRuleInfo rules) {

		LocalSettings localDS = new LocalSettings(this.context);
		try {
            localDS.setAdaptiveInfo(rules);
            this.rules = rules;
        } catch (SettingException e) {
            AppLog.warn("AdaptiveRules::saveAdapRuleInfo() " + e.toString());
        }
	}

	public final void initKeepMax() {
        this.keepMax = this.primaryDelays[0];
        this.keepMaxWimax = this.secondaryDelays[0];
	}

    public final void decreasePingTime(int mode) {

		switch (mode) {
		case 0:
            if (this.mIncreased) {
                // Example with defaults: a time of 1000 after an increase drops to 940, and since
                // 940 exceeds 300 + 300 it becomes 640; at 600 or below it snaps to 300.
                this.mKeepAliveTime = (short) (this.mKeepAliveTime - this.primaryDelays[2]);
            }
            if (this.mKeepAliveTime > this.primaryDelays[1]
                    + this.primaryDelays[3]) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime - this.primaryDelays[3]);
                return;
            }
            this.mKeepAliveTime = this.primaryDelays[1];
            return;
		case 6:
            if (this.mIncreased) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime - this.secondaryDelays[2]);
            }
			if (this.mKeepAliveTime > this.secondaryDelays[1]
                    + this.secondaryDelays[3]) {
                this.mKeepAliveTime = (short) (this.mKeepAliveTime - this.secondaryDelays[3]);
				return;
			}
            this.mKeepAliveTime = this.secondaryDelays[1];
			return;

		default:
            // Outside modes 0 and 6 the time drops by 5 with a floor of 45, and growth stays off
            // until increasePingTime has counted past 100.
            this.mKeepAliveTime = (short) (this.mKeepAliveTime - 5);
            if (this.mKeepAliveTime < 45) {
                this.mKeepAliveTime = 45;
			}
			growthEnabled = false;
			this.resetCounter = 0;
			break;
		}
	}

	/**
	 * Converts a schedule step from minutes to milliseconds, clamping larger indexes to the last
	 * step. With the default schedule, index 9 gives 64 × 60 × 1000 = 3,840,000; a negative index
	 * or empty schedule gives 0.
	 */
	public final int getDelayForIndex(int index) {

        String tag = "AdaptivRule::getSelectIndexDelayTIme";
		int msec = 0;
		if ((this.delayStepsMinutes != null)
                && (this.delayStepsMinutes.length > 0) && (index >= 0)) {
            if (index > this.delayStepsMinutes.length - 1) {
                index = this.delayStepsMinutes.length - 1;
			}
            msec = this.delayStepsMinutes[index] * 60 * 1000;
		}
        AppLog.debug(tag + "() index = " + index + ", delay = " + msec);
		return msec;
	}

    public final boolean updateLBConnectTime() {

        AppLog.debug("AdaptivRule::makingLBConnectTime current delay > "
                + this.lbDelayMs + ", no delay count > " + this.noDelayCount);
        boolean retValue = false;

        AppLog.debug("makingLBConnectTime: BUILD_TB_TEST > false");
        // Below the try limit this only records the current host and port and returns false. Once
        // advanceLBIndex has pushed noDelayCount to the limit, the count restarts and the method
        // returns true with a new back-off delay.
        if (this.noDelayCount < LbServers.tryLimit) {
            this.lbHost = LbServers.hosts[this.serverIndex];
            this.lbPort = LbServers.ports[this.serverIndex][this.portIndex];
            AppLog.error("AdaptivRule::makingLBConnectTime : ServerIndex >> "
                    + this.serverIndex
                    + ", PortIndex"
                    + this.portIndex
                    + ", host >> "
                    + this.lbHost
                    + ", port >> " + this.lbPort);
		} else if (this.delayStepsMinutes != null) {
            // The clamp is written back, so later advanceLBDelayIndex calls keep reusing the last
            // step.
            if (this.lbDelayIndex >= this.delayStepsMinutes.length) {
                this.lbDelayIndex = (this.delayStepsMinutes.length - 1);
            }
            int delay = this.delayStepsMinutes[this.lbDelayIndex];
            this.lbDelayMs = (delay * 60 * 1000);
            this.noDelayCount = 0;
            retValue = true;
		}

        AppLog.debug("AdaptivRule::makingLBConnectTime : made delay time > "
                + this.lbDelayMs);
		return retValue;
	}


    public final void advanceLBIndex() {
        if (!this.toggle) {
            this.noDelayCount += 1;
            this.portIndex += 1;
            if (this.portIndex > LbServers.ports[serverIndex].length - 1) {
                this.serverIndex += 1;
                // Wraps to the first host after the last one, restarting from port 0.
                this.serverIndex = (this.serverIndex > LbServers.hosts.length - 1) ? 0
                        : this.serverIndex;
                this.portIndex = 0;
            }
        }

        this.toggle = (!this.toggle);
        AppLog.debug("AdaptivRule::increaseLBIndex() : ServerIdx >> "
                + this.serverIndex + ", PortIdx >> " + this.portIndex);
    }

    public final void advanceLBDelayIndex() {

        this.lbDelayIndex += 1;
        AppLog.debug("AdaptivRule::increaseLBDelayIndex() : "
                + this.lbDelayIndex);
    }

	/**
	 * Restarts the back-off schedule and the two-call toggle, but keeps serverIndex and portIndex
	 * where they were.
	 */
	public final boolean resetState() {
		this.noDelayCount = 0;
		this.lbDelayMs = 0;
		this.lbDelayIndex = 0;
		this.toggle = true;
		return true;
	}

	public final AdaptRuleInfo getRules() {
        return this.rules;
	}

	public final String getLbHost() {
        return this.lbHost;
	}

	public final int getLbPort() {
        return this.lbPort;
    }

    public final void resetCallCount() {
        this.callCount = 0;
    }

    public final int nextCallCount() {
        // Post-increment: the first call after a reset returns 0.
        return this.callCount++;
    }

    public final int getKeepAliveVersion() {
        return this.keepAliveVersion;
    }

    public final int getConnectVersion() {
        return this.connectVersion;
    }

    public final boolean isGrowthEnabled() {
        return this.growthEnabled;
    }


}
