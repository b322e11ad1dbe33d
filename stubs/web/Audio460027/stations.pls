[playlist]
NumberOfEntries=1
File1=live
Title1=Radio 27 Live
Length1=-1
Version=2
