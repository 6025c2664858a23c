#!/usr/bin/perl
# Writes a tiny GeoLite2-City-shaped database: perl write-mmdb.pl <out.mmdb> <network/prefix> <country> <iso> <region> <city>
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my ($out, $network, $country, $iso, $region, $city) = @ARGV;
my %types = (
    country => 'map', subdivisions => ['array', 'map'], city => 'map', location => 'map',
    names => 'map', en => 'utf8_string', iso_code => 'utf8_string', latitude => 'double', longitude => 'double',
);
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version => 4, record_size => 24, remove_reserved_networks => 0, database_type => 'GeoLite2-City', languages => ['en'],
    description => { en => 'test' }, map_key_type_callback => sub { $types{ $_[0] } },
);
$tree->insert_network($network, {
    country => { iso_code => $iso, names => { en => $country } },
    subdivisions => [ { names => { en => $region } } ],
    city => { names => { en => $city } },
    location => { latitude => 48.85, longitude => 2.35 },
});
open my $fh, '>:raw', $out or die $!;
$tree->write_tree($fh);
close $fh;
