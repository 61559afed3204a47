/*
 * Callbacks for an ad's events: show, skip, complete, close, click, cache, error and reward.
 */
package com.torderia.common.utils.ad;

public interface ADListener {
    void onShow();

    void onSkip();

    void onComplete();

    void onClose();

    void onClick();

    void onCache();

    void onError(AdDelegater adDelegater);

    //激励视频看完，发放奖励
    void onAdReward();
}
