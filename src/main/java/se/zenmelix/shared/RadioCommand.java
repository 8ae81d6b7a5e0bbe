/*
 * Contract for encoding a command and a parameter string into bytes and for decoding the command
 * and the parameters back out.
 */
package se.zenmelix.shared;

public interface RadioCommand {
	public byte[] encode(String command, String params);
	public String decodeCommand(byte buff[]);
	public String decodeParameters(byte[] buff);
	public String decodeCommand(byte buff[], int length);
	public String decodeParameters(byte[] buff, int offset);
}
