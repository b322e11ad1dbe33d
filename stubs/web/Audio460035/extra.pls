[playlist]
NumberOfEntries=1
File1=tide_tone.wav
Title1=Tide Tone
Length1=1
Version=2
