/*
 * Carries the parameters of one offline card operation (read, write or delete card numbers) aimed
 * at a single device MAC. Instances come only from the nested builder, whose build method checks
 * the operation, MAC and card numbers and throws NullPointerException when one is missing.
 * Parameters are final after construction. The getters return 0 for a negative end time and 30000
 * for a non-positive timeout, and the cancel flag is the one value that can change later.
 */
package com.welvetec.opendoor.v4;

import android.text.TextUtils;

import java.util.List;

/**
 * <p>离线卡参数封装</p>
 */
public class StandaloneCardBundle {

    /**
     * 读卡
     */
    public static final int OPERATION_READ_CARD_NO = 1;

    /**
     * 写卡
     */
    public static final int OPERATION_WRITE_CARD_NO = 2;

    /**
     * 删除卡
     */
    public static final int OPERATION_DELETE_CARD_NO = 3;

    /**
     * 默认超时时间
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * 离线卡操作。目前仅支持{@code OPERATION_READ_CARD_NO}、{@code OPERATION_WRITE_CARD_NO}、{@code OPERATION_DELETE_CARD_NO}。否则构建时会抛出NullPointerException异常。
     */
    private final int mOperation;

    /**
     * 设备MAC
     */
    private final String mac;

    /**
     * 对应卡号；当对应操作为{@code OPERATION_READ_CARD_NO}时，对应卡号可不传</br>
     */
    private final List<Long> mCardNos;

    /**
     * 截止时间
     */
    private final long mEndTime;

    /**
     * 超时时长。
     */
    private final int mTimeout;

    /**
     * 站点信息。
     */
    private final List<Integer> mFloors;


    /**
     * 当前ActionBundle是否取消
     */
    private boolean mCanceled = false;

    /**
     * 构造方法
     *
     * @param operation 离线卡操作指令
     * @param mac       目标设备MAC
     * @param cardNos   待执行操作的卡号
     * @param endTime   截止时间
     * @param timeout   超时
     * @param floors    站点信息
     */
    private StandaloneCardBundle(int operation, String mac, List<Long> cardNos, long endTime,
                                 int timeout, List<Integer> floors) {
        // The constructor is private, so the builder's checks run before any instance exists.
        this.mOperation = operation;
        this.mac = mac;
        this.mCardNos = cardNos;
        this.mEndTime = endTime;
        this.mTimeout = timeout;
        this.mFloors = floors;
    }

    /**
     * 获取离线卡操作
     *
     * @return 离线卡操作
     */
    public int getOperation() {
        return mOperation;
    }

    /**
     * 待执行操作设备的MAC地址
     *
     * @return mac address
     */
    public String getMac() {
        return mac;
    }

    /**
     * 对应的卡号列表
     *
     * @return 卡号列表
     */
    public List<Long> getCardNos() {
        // The list is returned as passed to the builder; for a read it may be null.
        return mCardNos;
    }

    /**
     * 获取截止时间
     *
     * @return 截止时间，小于0时返回0
     */
    public long getEndTime() {
        // Negative end times are clamped, so -5 returns 0, while the stored -5 still shows in
        // toString.
        if (this.mEndTime < 0) {
            return 0;
        }
        return this.mEndTime;
    }

    /**
     * 获取超时
     *
     * @return 超时
     */
    public int getTimeout() {
        // An unset timeout stays 0 in the builder and reads as 30000 here; -1 also gives 30000,
        // while 5000 is kept.
        if (this.mTimeout <= 0) {
            return DEFAULT_TIMEOUT;
        }
        return this.mTimeout;
    }

    /**
     * 站点信息
     *
     * @return 站点列表
     */
    public List<Integer> getFloors() {
        // Floors are never checked by build, so this may be null.
        return mFloors;
    }

    /**
     * 是否取消当前ActionBundle
     *
     * @param canceled canceled
     */
    public void setCanceled(boolean canceled) {
        // Only this flag changes after construction; within this class only isCanceled reads it.
        this.mCanceled = canceled;
    }

    /**
     * 是否已取消当前ActionBundle
     *
     * @return "true：已取消"、"false：未取消"
     */
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public String toString() {
        // Floors and the cancel flag are left out of this text.
        return "StandaloneCardBundle{" +
                "mOperation=" + mOperation +
                ", mac='" + mac + '\'' +
                ", mCardNos=" + mCardNos +
                ", mEndTime=" + mEndTime +
                ", mTimeout=" + mTimeout +
                '}';
    }

    /**
     * 离线卡动作参数构建器
     */
    public static class StandaloneCardBundleBuilder {
        /**
         * 指令
         */
        private int mOperation;

        /**
         * mac地址
         */
        private String mac;

        /**
         * 卡号
         */
        private List<Long> mCardNos;

        /**
         * 截止时间
         */
        private long mEndTime;

        /**
         * 超时时长
         */
        private int mTimeout;

        /**
         * 站点信息
         */
        private List<Integer> mFloors;

        /**
         * 设置操作指令
         *
         * @param operation 操作指令
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setOperation(int operation) {
            // Builder fields start at 0 or null; each setter overwrites the previous value and
            // returns this builder for chaining.
            this.mOperation = operation;
            return this;
        }

        /**
         * mac地址
         *
         * @param mac mac地址
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        /**
         * 卡号
         *
         * @param cardNos 卡号
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setCardNos(List<Long> cardNos) {
            this.mCardNos = cardNos;
            return this;
        }

        /**
         * 截止时间
         *
         * @param endTime 截止时间
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setEndTime(long endTime) {
            this.mEndTime = endTime;
            return this;
        }

        /**
         * 超时时长
         *
         * @param timeout 超时时长
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setTimeout(int timeout) {
            this.mTimeout = timeout;
            return this;
        }

        /**
         * 站点信息
         *
         * @param floors 配置卡站点信息
         * @return StandaloneCardBundleBuilder
         */
        public StandaloneCardBundleBuilder setFloors(List<Integer> floors) {
            this.mFloors = floors;
            return this;
        }

        /**
         * 构建ActionBundle
         *
         * @return StandaloneCardBundle
         */
        public StandaloneCardBundle build() {
            // check params
            if (mOperation <= 0 || mOperation > 3) {
                // Only 1, 2 and 3 pass; an operation left unset stays 0 and fails here, and so
                // would 4.
                throw new NullPointerException("No Set param <operation>");
            }
            // Both null and the empty string are rejected.
            if (TextUtils.isEmpty(mac)) {
                throw new NullPointerException("No Set param <mac>");
            }
            // Card numbers are optional only for a read; write and delete need a non-null list,
            // though an empty one passes.
            if (this.mOperation != OPERATION_READ_CARD_NO && this.mCardNos == null) {
                throw new NullPointerException("No Set param <cardNos>");
            }
            // End time and timeout are stored raw, defaulting to 0 when unset, and only the
            // getters normalize them.
            return new StandaloneCardBundle(mOperation, mac, mCardNos, mEndTime, mTimeout, mFloors);
        }
    }
}
