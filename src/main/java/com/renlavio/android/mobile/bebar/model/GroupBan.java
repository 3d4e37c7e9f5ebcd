/*
 * Records a ban for a group: the group id, a start and end time and a ban count, all changeable
 * through setters. equals and hashCode depend on the group id and both dates only, so bansCount
 * can change without affecting how instances match in sets or maps.
 */
package com.renlavio.android.mobile.bebar.model;

public class GroupBan {

        private long groupId;
        private long startDate;
        private long endDate;
        private int bansCount;

        public GroupBan(long groupId, long startDate, long endDate, int bansCount) {
            this.groupId = groupId;
            this.startDate = startDate;
            this.endDate = endDate;
            this.bansCount = bansCount;
        }

        /**
         * Zeroes both dates and the count, so only the group id is set.
         */
        public GroupBan(long groupId) {
            this(groupId, 0L, 0L, 0);
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public long getStartDate() {
            return startDate;
        }

        public void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        /**
         * bansCount is left out, so two bans with the same group and dates are equal whatever
         * their counts.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupBan groupBan = (GroupBan) o;

            if (groupId != groupBan.groupId) return false;
            if (startDate != groupBan.startDate) return false;
            return endDate == groupBan.endDate;
        }

        @Override
        public int hashCode() {
            // Each long is folded to an int by XORing its high and low 32 bits, then combined with
            // factor 31 over the same three fields that equals compares.
            int result = (int) (groupId ^ (groupId >>> 32));
            result = 31 * result + (int) (startDate ^ (startDate >>> 32));
            result = 31 * result + (int) (endDate ^ (endDate >>> 32));
            return result;
        }

        public int getBansCount() {
            return bansCount;
        }

        public void setBansCount(int bansCount) {
            this.bansCount = bansCount;
        }
    }
