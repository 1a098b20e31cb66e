/*
 * Capability flags a device can be checked for, covering Wi-Fi, voice, display, settings and
 * measurement features.
 */
package icdevice;

public enum DeviceFunction {
    ICDeviceFunctionWiFi,
    ICDeviceFunctionVoiceAssistant,
    ICDeviceFunctionSoundEffect,
    ICDeviceFunctionVolume,
    ICDeviceFunctionVoiceLanguage,
    ICDeviceFunctionSupportUploadBodyfat,
    ICDeviceFunctionSupportWeather,
    ICDeviceFunctionSupportRestart,
    ICDeviceFunctionSupportFactory,
    ICDeviceFunctionSupportServerUrl,
    ICDeviceFunctionSupportNickName,
    ICDeviceFunctionSupportNickNameImg,
    ICDeviceFunctionSupportSetUIItem,
    ICDeviceFunctionSupportScaleLightSetting,
    ICDeviceFunctionSupportBabyMode,
    ICDeviceFunctionSupportHeightUnit,
    //获取阻抗
    ICDeviceFunctionSupportImpedance,
    //判断是否支持8电极
    ICDeviceFunctionEightElectrode,

    /**
     * This stays the last constant when new features are added above it, so it remains at the end
     * of values().
     */
    ICDeviceFunctionRev
}
