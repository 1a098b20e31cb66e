package rssi;

public class RssiBuilder {
}
