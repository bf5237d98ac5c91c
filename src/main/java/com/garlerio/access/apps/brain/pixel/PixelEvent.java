/*
 * A mutable value holder for one pixel event: a section name, a timestamp, and an optional label
 * key with its value. BrainPixelService turns it into a query fragment, skipping it when the
 * timestamp or section name is null.
 */
package com.garlerio.access.apps.brain.pixel;

public class PixelEvent {

    private String sectionName;

    /**
     * Boxed, so it can be unset. It is read as epoch-style milliseconds and compared with the
     * batch start time.
     */
    private Long timestamp;

    private String keyAdditionalLabel;

    /**
     * Any object; it is written out through String.valueOf when a label key is set.
     */
    private Object additionalLabelValue;

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Object getAdditionalLabelValue() {
        return additionalLabelValue;
    }

    public void setAdditionalLabelValue(Object additionalLabelValue) {
        this.additionalLabelValue = additionalLabelValue;
    }

    public String getKeyAdditionalLabel() {
        return keyAdditionalLabel;
    }

    public void setKeyAdditionalLabel(String keyAdditionalLabel) {
        this.keyAdditionalLabel = keyAdditionalLabel;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PixelEvent that = (PixelEvent) o;

        // The label fields are compared null-safely. timestamp and sectionName are dereferenced on
        // this side, so both must be set before equals is called.
        return !(additionalLabelValue != null ? !additionalLabelValue.equals(that.additionalLabelValue) : that.additionalLabelValue != null) && !(keyAdditionalLabel != null ? !keyAdditionalLabel.equals(that.keyAdditionalLabel) : that.keyAdditionalLabel != null) && timestamp.equals(that.timestamp) && sectionName.equals(that.sectionName);

    }

    @Override
    public int hashCode() {
        // Same fields as equals, combined with the usual multiply-by-31 step. It throws
        // NullPointerException when sectionName or timestamp is null.
        int result = sectionName.hashCode();
        result = 31 * result + timestamp.hashCode();
        result = 31 * result + (keyAdditionalLabel != null ? keyAdditionalLabel.hashCode() : 0);
        result = 31 * result + (additionalLabelValue != null ? additionalLabelValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PixelEvent{" +
                "sectionName='" + sectionName + '\'' +
                ", timestamp=" + timestamp +
                ", keyAdditionalLabel='" + keyAdditionalLabel + '\'' +
                ", additionalLabelValue=" + additionalLabelValue +
                '}';
    }
}
