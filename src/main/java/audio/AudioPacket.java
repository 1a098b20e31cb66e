package audio;

public class AudioPacket {
}
