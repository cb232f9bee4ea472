package com.ixlerel.dev14664.app737692;

/** How the players take a remote track: streamed. */
public enum PlayerType {
    STREAM
}
