/*
 * The states of the connection and chat lifecycle, from connecting through stopped, plus
 * reconnecting.
 */
package ru.cynetra.chatvdvoem.core;

public enum ChatState {
	WAITING_FOR_CONNECTION, WAITING_FOR_HANDSHAKE, WAITING_FOR_GUID, CHAT_STARTING, CHAT_IN_PROGRESS, CHAT_STOPPING, CHAT_STOPPED,
	RECONNECTING
}
