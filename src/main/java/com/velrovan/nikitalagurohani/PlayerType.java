/*
 * An enum of play modes whose only value is STREAM.
 */
package com.velrovan.nikitalagurohani;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType
{
	STREAM
}
