/*
 * Logback appender that forwards each event to every custom appender held in
 * LogServiceComponent.sCustomAppenders. The event level selects the v, d, i, w or e call, the
 * message comes from the encoder's layout, and the tag comes from the tag encoder's layout or else
 * from the logger name. start refuses to start without a message layout and adjusts the tag
 * pattern first; events are dropped while the appender is stopped or while no custom appenders
 * exist.
 */
package com.tencent.falco.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.tencent.falco.base.ICustomLogAppender;

import java.util.List;

public class CustomAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    /**
     * Required: start fails without it and its layout.
     */
    private PatternLayoutEncoder encoder = null;
    /**
     * Optional: when null, the logger name is used as the tag.
     */
    private PatternLayoutEncoder tagEncoder = null;

    private final static int MAX_TAG_LENGTH = 23; // android中定义最大tag的长度

    @Override
    public void start() {
        // Returning before super.start leaves isStarted false, so append drops every event.
        if (encoder == null || encoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }

        if (tagEncoder != null) {
            final Layout<ILoggingEvent> tagLayout = tagEncoder.getLayout();
            if (tagLayout == null) {
                addError("No tag layout set for the appender named ["
                        + name + "].");
                return;
            }

            if (tagLayout instanceof PatternLayout) {
                String tagPattern = tagEncoder.getPattern();
                // %nopex suppresses exception output, so a throwable attached to an event never
                // lands in the tag. Example: "%logger" becomes "%logger%nopex", and the encoder is
                // restarted so that the new pattern is compiled.
                if (!tagPattern.contains("%nopex")) {
                    tagEncoder.stop();
                    tagEncoder.setPattern(tagPattern + "%nopex");
                    tagEncoder.start();
                }
                PatternLayout pl = (PatternLayout) tagLayout;
                // Clears the post-compile processor, which in logback adds exception output to a
                // pattern that has none.
                pl.setPostCompileProcessor(null);
            }
        }

        super.start();
    }


    @Override
    public void append(ILoggingEvent iLoggingEvent) {

        if (!isStarted()) {
            return;
        }
        // The shared list is read live on each event, so appenders added later receive the events
        // that follow.
        List<ICustomLogAppender> customLogAppenders = LogServiceComponent.sCustomAppenders;

        if (customLogAppenders.isEmpty()) {
            return;
        }

        // The tag is laid out once per event, while the message is laid out again for each custom
        // appender.
        String tag = getTag(iLoggingEvent);
        for (ICustomLogAppender appender : customLogAppenders) {
            // ALL and TRACE both map to v. Any other level value falls to default and is not
            // forwarded. Example: a WARN event goes to w on every custom appender.
            switch (iLoggingEvent.getLevel().levelInt) {
                case Level.ALL_INT:
                case Level.TRACE_INT:
                    appender.v(tag, encoder.getLayout().doLayout(iLoggingEvent));
                    break;
                case Level.DEBUG_INT:
                    appender.d(tag, encoder.getLayout().doLayout(iLoggingEvent));
                    break;
                case Level.INFO_INT:
                    appender.i(tag, encoder.getLayout().doLayout(iLoggingEvent));
                    break;
                case Level.WARN_INT:
                    appender.w(tag, encoder.getLayout().doLayout(iLoggingEvent));
                    break;
                case Level.ERROR_INT:
                    appender.e(tag, encoder.getLayout().doLayout(iLoggingEvent));
                    break;
                default:
                    break;
            }
        }
    }

    public PatternLayoutEncoder getEncoder() {
        return encoder;
    }

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }

    public PatternLayoutEncoder getTagEncoder() {
        return tagEncoder;
    }

    public void setTagEncoder(PatternLayoutEncoder tagEncoder) {
        this.tagEncoder = tagEncoder;
    }

    /**
     * Returns the tag laid out by the tag encoder, or the logger name
     * when no tag encoder is set.
     */
    protected String getTag(ILoggingEvent event) {
        if (tagEncoder != null) {
            return tagEncoder.getLayout().doLayout(event);
        } else {
            return event.getLoggerName();
        }
    }
}
