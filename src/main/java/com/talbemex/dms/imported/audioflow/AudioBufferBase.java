package com.talbemex.dms.imported.audioflow;

/**
 * 
 * Base class for audio processing buffers. Derived classes need to implement getArray().
 *
 */
public abstract class AudioBufferBase
{
	public int		numChannels;													// Number
	// of
	// Channels;
	// 1
	// (mono)
	// or
	// 2
	// (stereo)
	public int		bufferSize;														// Number
	// of
	// frames
	// of
	// samples
	// Derived classes will have array member that must also have the buffer size and number of channels
	public AudioBufferBase(final int numChannels, final int bufferSize)
	{
		this.numChannels = numChannels;
		this.bufferSize = bufferSize;
	}

	/**
	 * Returns the backing array; its element type depends on the subclass, e.g. short[] for
	 * AudioBufferShort.
	 */
	public abstract Object getArray();

	public int getBufferSize()
	{
		return bufferSize;
	}

	public int getNumChannels()
	{
		return numChannels;
	}
}
