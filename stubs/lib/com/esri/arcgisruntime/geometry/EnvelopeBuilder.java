// Stand-in for the ArcGIS Runtime API (no registry serves it): builds an envelope step by step.
package com.esri.arcgisruntime.geometry;

/** Mutable envelope; expand scales it about its centre. */
public class EnvelopeBuilder {
    private Envelope envelope;

    public EnvelopeBuilder(Envelope envelope) {
        this.envelope = envelope;
    }

    public void expand(double factor) {
        envelope = new Envelope(envelope.getCenter(), envelope.getWidth() * factor, envelope.getHeight() * factor);
    }

    public Envelope getExtent() {
        return envelope;
    }
}
