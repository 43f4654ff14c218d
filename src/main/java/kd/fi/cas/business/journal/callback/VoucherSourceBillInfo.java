package kd.fi.cas.business.journal.callback;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** One voucher's links to its source bills; equal by voucher id alone. */
public class VoucherSourceBillInfo {
    private final Long voucherId;
    private final String sourceName;
    private final Set<Long> sourceIds;
    // Source bill id -> that bill's entry ids.
    private final Map<Long, Set<Long>> sourceEntryIds;

    // A probe for looking a voucher's link up in a list.
    public VoucherSourceBillInfo(Long voucherId) {
        this(voucherId, null, null, null);
    }

    public VoucherSourceBillInfo(Long voucherId, String sourceName, Set<Long> sourceIds, Map<Long, Set<Long>> sourceEntryIds) {
        this.voucherId = voucherId;
        this.sourceName = sourceName;
        this.sourceIds = sourceIds;
        this.sourceEntryIds = sourceEntryIds;
    }

    public Long getVoucherId() {
        return this.voucherId;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public Set<Long> getSourceIds() {
        return this.sourceIds;
    }

    public Map<Long, Set<Long>> getSourceEntryIds() {
        return this.sourceEntryIds;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VoucherSourceBillInfo other && Objects.equals(this.voucherId, other.voucherId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.voucherId);
    }
}
