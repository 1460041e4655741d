/*
 * Stores 16-bit PCM samples in one flat array sized channels times frames, with each frame's
 * channels stored side by side.
 */
package com.talbemex.dms.imported.audioflow;

public class AudioBufferShort extends AudioBufferBase
{
	public short	buffer[];						// PCM sample buffer, interleaved if stereo (LRLR)

	public AudioBufferShort(final int numChannels, final int bufferSize)
	{
		super(numChannels, bufferSize);
		buffer = new short[numChannels * bufferSize];
	}

	@Override
	public Object getArray()
	{
		return buffer;
	}

	public short getSample(final int channel, final int frame)
	{
		// Index is frame-major, so stereo frame 3, channel 1 maps to 2*3+1 = 7.
		return buffer[getNumChannels() * frame + channel];
	}

	public void setSample(final int channel, final int frame, final short val)
	{
		buffer[getNumChannels() * frame + channel] = val;
	}

}
