# Rewrites an AAR's values XML for Debian's aapt v1 (called in place with perl -0pi).
s/<id name=/<item type="id" name=/g;
s/(<attr\b[^>]*name="android:[^"]*"[^>]*>)/(my $t = $1) =~ s{\s*format="[^"]*"}{}; $t/ge;
s/<attr name="android:lStar"\s*\/>//g;
s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
