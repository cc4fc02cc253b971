/*
 * Counts log events by level. One counter takes every event and one counter exists for each of the
 * five standard levels, all obtained from a logger factory under names derived from this
 * appender's name. initLoggers must run before append, because append uses the counter fields
 * directly and they are null until then.
 */
package app.log.level;

import appender.BaseAppender;
import appender.LogAppender;

import logevent.LoggingEvent;

import metrics.LevelLogger;
import metrics.LoggerFactory2;

public final class LevelRoutingAppender extends BaseAppender {
  public final LoggerFactory2 loggerFactory;
  public LevelLogger allLogger;
  public LevelLogger traceLogger;
  public LevelLogger debugLogger;
  public LevelLogger infoLogger;
  public LevelLogger warnLogger;
  public LevelLogger errorLogger;

  public LevelRoutingAppender(LoggerFactory2 loggerFactory) {
    this.loggerFactory = loggerFactory;
    // The name is the prefix for every child counter name that initLoggers builds.
    this.name = LogAppender.class.getName();
  }

  public final void initLoggers() {
    allLogger   = loggerFactory.obtain(LoggerFactory2.childName(name, "all"));
    traceLogger = loggerFactory.obtain(LoggerFactory2.childName(name, "trace"));
    debugLogger = loggerFactory.obtain(LoggerFactory2.childName(name, "debug"));
    infoLogger  = loggerFactory.obtain(LoggerFactory2.childName(name, "info"));
    warnLogger  = loggerFactory.obtain(LoggerFactory2.childName(name, "warn"));
    errorLogger = loggerFactory.obtain(LoggerFactory2.childName(name, "error"));
    // The appender is marked started only after all six counters exist.
    started = true;
  }

  @Override
  public final void append(Object event) {
    LoggingEvent loggingEvent = (LoggingEvent) event;
    // The all-levels counter is recorded before the level check, so events with an unrecognised
    // level are counted there too.
    allLogger.record();
    LevelLogger loggerKit;
    // Level integers map to counters: 5000 to trace, 10000 to debug, 20000 to info, 30000 to warn
    // and 40000 to error. Any other value, for example 15000, returns without touching a per-level
    // counter.
    switch (loggingEvent.getLevel().levelInt) {
      case 5000: { loggerKit = traceLogger; break; }
      case 10000: { loggerKit = debugLogger; break; }
      case 20000: { loggerKit = infoLogger; break; }
      case 30000: { loggerKit = warnLogger; break; }
      case 40000: { loggerKit = errorLogger; break; }
      default: { return; }
    }
    loggerKit.record();
  }
}
