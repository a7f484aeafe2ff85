package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A TemplateRuntime display message handed to AVSListener.zentaLiaAVSMessageCome.
 */
public interface LPAVSMessage {
}
